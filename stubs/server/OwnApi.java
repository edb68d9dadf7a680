// Stand-in for the app's own API server (/api/v4/... under its several placeholder hosts), which
// can't be had here. Answers with the {"error_code":0,"data":...} envelope on one line. State is in
// memory; uploaded files go to <data>/uploads (a card's fields beside it, uploads/cards/<id>.properties).
//
// The app reaches this one API under several host names, and its cookie store only sends a cookie
// back to the host that set it, so other hosts get none or a stale one: every request therefore acts
// for the user who logged in last (one app per server). Logins still set PHPSESSID; the cookie a login
// brings along names the account it comes from (a phantom account is handed over to a new social one).
package server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Splits the path after /api/v4/ and routes each request by its first segment, segment count and
 * HTTP method to a handler, with any unmatched route getting a 404 error envelope; handle is
 * synchronized, so every map and the shared id counter change for one request at a time. Users,
 * cards and conversations all draw their ids from the single nextId counter, so no two of them
 * share an id. listCards records the highest card id it returns per user and conversation in seen,
 * and conversationJson counts only other users' cards above that id, so new_messages_count falls
 * only after cards have been listed. The decorations route builds a new Catalogue on each call, so
 * changed pack files show up without a restart.
 */
class OwnApi {

	static final int PAGE = 20;

	static class User {
		long id;
		String service, serviceUserId, name = "Anonymous", avatar, avatarFull, referrer;
		final Set<String> deviceIds = new LinkedHashSet<String>();
	}

	static class Card {
		long id, userId, created;
		String url, mediumUrl;
		Map<String, String> fields = new HashMap<String, String>();
	}

	static class Conversation {
		long id, creatorId, created, updated;
		String inviteKey;
		Map<String, String> fields = new HashMap<String, String>();
		final List<Long> userIds = new ArrayList<Long>();
		final List<Card> cards = new ArrayList<Card>();
	}

	private final Server server;
	private final SecureRandom random = new SecureRandom();
	private long nextId = 1;
	private final Map<Long, User> users = new HashMap<Long, User>();
	private final Map<String, User> usersByService = new HashMap<String, User>();
	private final Map<String, Long> sessions = new HashMap<String, Long>();
	private Long lastLoggedIn;
	/** relations.get(a).get(b): what a did to b, "follows" or "blocked". */
	private final Map<Long, Map<Long, String>> relations = new HashMap<Long, Map<Long, String>>();
	private final List<Card> cards = new ArrayList<Card>();
	private final Map<Long, Conversation> conversations = new HashMap<Long, Conversation>();
	/** Highest card id each user was shown per conversation, for new_messages_count. */
	private final Map<String, Long> seen = new HashMap<String, Long>();

	OwnApi(Server server) {
		this.server = server;
	}

	synchronized void handle(Server.Req req) throws IOException {
		String[] p = req.path.substring("/api/v4/".length()).split("/");
		String m = req.method;
		if (p[0].equals("service") && p.length == 4 && p[2].equals("login") && m.equals("POST")) {
			login(req, p[1], p[3]);
		} else if (p[0].equals("users") && p.length == 2 && m.equals("GET")) {
			User u = users.get(parseId(p[1]));
			if (u == null) error(req, 404, "no such user");
			else ok(req, userJson(u, session(req)));
		} else if (p[0].equals("users") && p.length == 2 && m.equals("POST")) {
			updateUser(req, parseId(p[1]));
		} else if (p[0].equals("users") && p.length == 3 && p[2].equals("relationship") && m.equals("POST")) {
			relationship(req, parseId(p[1]));
		} else if (p[0].equals("cards") && p.length == 1 && m.equals("POST")) {
			postCard(req);
		} else if (p[0].equals("conversations") && p.length == 1 && m.equals("POST")) {
			postConversation(req);
		} else if (p[0].equals("conversations") && p.length == 1 && m.equals("GET")) {
			listConversations(req);
		} else if (p[0].equals("conversations") && p.length == 2 && m.equals("DELETE")) {
			deleteConversation(req, parseId(p[1]));
		} else if (p[0].equals("conversations") && p.length == 3 && p[2].equals("cards") && m.equals("GET")) {
			listCards(req, parseId(p[1]));
		} else if (p[0].equals("decorations") && p.length == 1 && m.equals("GET")) {
			ok(req, new Catalogue(server).build());
		} else {
			error(req, 404, "unknown method " + m + " " + req.path);
		}
	}

	// ---- logins and users

	private void login(Server.Req req, String service, String token) throws IOException {
		String serviceUserId;
		if (service.equals("device")) {
			serviceUserId = token;
		} else if (service.equals("ok")) {
			serviceUserId = server.social.okUserForAccessToken(token);
			if (serviceUserId == null) {
				error(req, 401, "unknown odnoklassniki access token");
				return;
			}
		} else if (service.equals("facebook") || service.equals("instagram")) {
			serviceUserId = Long.toString(Social.stableId(service + "/" + token));
		} else {
			error(req, 404, "unknown service " + service);
			return;
		}
		String oldCookie = req.cookie("PHPSESSID");
		User previous = oldCookie != null && sessions.containsKey(oldCookie) ? users.get(sessions.get(oldCookie)) : session(req);
		User user = usersByService.get(service + "/" + serviceUserId);
		String status = "existing";
		if (user == null) {
			status = "created";
			user = new User();
			user.id = nextId++;
			user.service = service;
			user.serviceUserId = serviceUserId;
			users.put(user.id, user);
			usersByService.put(service + "/" + serviceUserId, user);
			// A phantom (device) session sent along with a first social login hands its cards and
			// conversations over to the new account.
			if (previous != null && previous.service.equals("device") && !service.equals("device")) {
				moveContent(previous.id, user.id);
			}
		}
		if (req.field("device_id") != null) user.deviceIds.add(req.field("device_id"));
		if (req.field("referrer") != null) user.referrer = req.field("referrer");
		if (req.field("name") != null) user.name = req.field("name");
		storeAvatar(req, user);
		String sessionId = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		sessions.put(sessionId, user.id);
		lastLoggedIn = user.id;
		req.ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sessionId + "; Path=/");
		ok(req, Server.map("user_id", user.id, "status", status));
	}

	private void moveContent(long from, long to) {
		for (Card c : cards) if (c.userId == from) c.userId = to;
		for (Conversation c : conversations.values()) {
			if (c.creatorId == from) c.creatorId = to;
			Collections.replaceAll(c.userIds, from, to);
		}
	}

	private void updateUser(Server.Req req, long id) throws IOException {
		User me = session(req);
		if (me == null || me.id != id) {
			error(req, 403, "only the logged-in user can be changed");
			return;
		}
		if (req.field("device_id") != null) me.deviceIds.add(req.field("device_id"));
		if (req.field("name") != null) me.name = req.field("name");
		storeAvatar(req, me);
		ok(req, userJson(me, me));
	}

	private void storeAvatar(Server.Req req, User user) throws IOException {
		Server.Part avatar = req.parts.get("avatar");
		if (avatar == null || avatar.data.length == 0) return;
		String base = "avatars/" + user.id + "_" + System.currentTimeMillis();
		user.avatarFull = store(base + "_n.jpg", avatar.data);
		user.avatar = store(base + "_s.jpg", Server.scaledJpeg(avatar.data, 150));
	}

	private String store(String relativePath, byte[] data) throws IOException {
		File file = new File(server.dataDir, "uploads/" + relativePath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return server.url("storage.example", "/uploads/" + relativePath);
	}

	private void relationship(Server.Req req, long otherId) throws IOException {
		User me = session(req);
		User other = users.get(otherId);
		if (me == null) {
			error(req, 401, "not logged in");
			return;
		}
		if (other == null) {
			error(req, 404, "no such user");
			return;
		}
		Map<Long, String> mine = relations.computeIfAbsent(me.id, k -> new HashMap<Long, String>());
		String action = String.valueOf(req.field("action"));
		String now = mine.get(otherId);
		if (action.equals("follow")) mine.put(otherId, "follows");
		else if (action.equals("block")) mine.put(otherId, "blocked");
		else if (action.equals("unfollow") && "follows".equals(now)) mine.remove(otherId);
		else if (action.equals("unblock") && "blocked".equals(now)) mine.remove(otherId);
		else if (!action.equals("unfollow") && !action.equals("unblock")) {
			error(req, 400, "unknown action " + action);
			return;
		}
		ok(req, Server.map("to", relation(me.id, otherId), "from", relation(otherId, me.id)));
	}

	private String relation(long from, long to) {
		Map<Long, String> r = relations.get(from);
		String s = r == null ? null : r.get(to);
		return s == null ? "none" : s;
	}

	private Map<String, Object> userJson(User u, User viewer) {
		int followers = 0, followings = 0, cardCount = 0;
		for (Map.Entry<Long, Map<Long, String>> e : relations.entrySet()) {
			for (Map.Entry<Long, String> r : e.getValue().entrySet()) {
				if (!r.getValue().equals("follows")) continue;
				if (r.getKey() == u.id) followers++;
				if (e.getKey() == u.id) followings++;
			}
		}
		for (Card c : cards) if (c.userId == u.id) cardCount++;
		Map<String, Object> json = Server.map("id", u.id, "name", u.name, "is_active", true,
				"avatar", u.avatar, "avatar_full", u.avatarFull, "service", u.service, "service_user_id", u.serviceUserId,
				"cards_count", cardCount, "likes_count", 0, "followers_count", followers, "followings_count", followings);
		if (viewer != null) {
			json.put("relationship", Server.map("to", relation(viewer.id, u.id), "from", relation(u.id, viewer.id)));
		}
		json.put("achievements", new ArrayList<Object>());
		return json;
	}

	private User session(Server.Req req) {
		return lastLoggedIn == null ? null : users.get(lastLoggedIn);
	}

	// ---- cards and conversations

	private Card newCard(User owner, byte[] data, Map<String, String> fields) throws IOException {
		Card card = new Card();
		card.id = nextId++;
		card.userId = owner.id;
		card.created = System.currentTimeMillis();
		card.fields = fields;
		card.url = store("cards/" + card.id + "_n.jpg", data);
		Properties props = new Properties();
		props.putAll(fields);
		try (OutputStream out = new FileOutputStream(new File(server.dataDir, "uploads/cards/" + card.id + ".properties"))) {
			props.store(out, null);
		}
		card.mediumUrl = store("cards/" + card.id + "_s.jpg", Server.scaledJpeg(data, 320));
		cards.add(card);
		return card;
	}

	private void postCard(Server.Req req) throws IOException {
		User me = session(req);
		Server.Part file = req.parts.get("file");
		if (me == null || file == null) {
			error(req, me == null ? 401 : 400, me == null ? "not logged in" : "no file");
			return;
		}
		String requestKey = req.field("request_key");
		for (Card c : cards) {
			// A queue retry with the same request key gets the card that was already made.
			if (requestKey != null && c.userId == me.id && requestKey.equals(c.fields.get("request_key"))) {
				ok(req, cardJson(c, me));
				return;
			}
		}
		Map<String, String> fields = new HashMap<String, String>();
		for (Server.Part p : req.parts.values()) if (p.fileName == null) fields.put(p.name, p.text());
		ok(req, cardJson(newCard(me, file.data, fields), me));
	}

	private Map<String, Object> cardJson(Card c, User viewer) {
		List<Object> shares = new ArrayList<Object>();
		if (c.fields.get("service") != null && c.fields.get("service_share_id") != null) {
			shares.add(Server.map("service", c.fields.get("service"), "service_share_id", c.fields.get("service_share_id")));
		}
		return Server.map("id", Long.toString(c.id), "url_absolute", c.url, "url_medium_absolute", c.mediumUrl,
				"likes_count", 0, "created_at", Server.date(c.created), "updated_at", Server.date(c.created),
				"privacy", "public", "packed_id", Long.toString(c.id, 36), "user", userJson(users.get(c.userId), viewer),
				"likes", new ArrayList<Object>(), "user_has_liked", false,
				"is_potd_submitted", "1".equals(c.fields.get("do_potd_submit")), "is_potd", false, "potd_likes_count", 0,
				"shares", shares);
	}

	private void postConversation(Server.Req req) throws IOException {
		User me = session(req);
		if (me == null) {
			error(req, 401, "not logged in");
			return;
		}
		String inviteKey = req.field("invite_key");
		Conversation conv = null;
		for (Conversation c : conversations.values()) {
			if (inviteKey != null && inviteKey.equals(c.inviteKey)) conv = c;
		}
		if (conv == null) {
			conv = new Conversation();
			conv.id = nextId++;
			conv.creatorId = me.id;
			conv.inviteKey = inviteKey;
			conv.created = System.currentTimeMillis();
			conv.userIds.add(me.id);
			for (String f : new String[] {"title", "device_timestamp", "expire_on", "lifetime", "showtime"}) {
				if (req.field(f) != null) conv.fields.put(f, req.field(f));
			}
			conversations.put(conv.id, conv);
		}
		Server.Part file = req.parts.get("card[file]");
		if (file != null) conv.cards.add(newCard(me, file.data, new HashMap<String, String>()));
		conv.updated = System.currentTimeMillis();
		ok(req, conversationJson(conv, me));
	}

	private List<Conversation> conversationsOf(User me) {
		List<Conversation> list = new ArrayList<Conversation>();
		for (Conversation c : conversations.values()) if (me != null && c.userIds.contains(me.id)) list.add(c);
		// Newest activity first; the id breaks ties.
		list.sort((a, b) -> a.updated != b.updated ? Long.compare(b.updated, a.updated) : Long.compare(b.id, a.id));
		return list;
	}

	private void listConversations(Server.Req req) throws IOException {
		User me = session(req);
		List<Conversation> list = conversationsOf(me);
		int from = 0;
		if ("older_than".equals(req.query.get("type")) && req.query.get("conversation_id") != null) {
			long anchor = parseId(req.query.get("conversation_id"));
			from = list.size();
			for (int i = 0; i < list.size(); i++) if (list.get(i).id == anchor) from = i + 1;
		}
		List<Object> data = new ArrayList<Object>();
		for (Conversation c : list.subList(from, Math.min(list.size(), from + PAGE))) data.add(conversationJson(c, me));
		ok(req, data);
	}

	private Map<String, Object> conversationJson(Conversation c, User viewer) {
		List<Object> members = new ArrayList<Object>();
		for (long id : c.userIds) members.add(userJson(users.get(id), viewer));
		Long seenId = seen.get(viewer.id + "/" + c.id);
		int newMessages = 0;
		for (Card card : c.cards) if (card.userId != viewer.id && (seenId == null || card.id > seenId)) newMessages++;
		String cover = c.cards.isEmpty() ? null : c.cards.get(c.cards.size() - 1).url;
		List<Object> invites = new ArrayList<Object>();
		if (c.inviteKey != null) invites.add(Server.map("invite_key", c.inviteKey, "created_on", Server.date(c.created)));
		return Server.map("id", Long.toString(c.id), "title", c.fields.get("title"), "creator", userJson(users.get(c.creatorId), viewer),
				"users", members, "users_count", members.size(), "new_messages_count", newMessages, "background_url", cover,
				"updated_on", Server.date(c.updated), "invites", invites, "created_on", Server.date(c.created));
	}

	private void deleteConversation(Server.Req req, long id) throws IOException {
		User me = session(req);
		Conversation c = conversations.get(id);
		if (c == null || me == null || !c.userIds.contains(me.id)) {
			error(req, 404, "no such conversation");
			return;
		}
		// The user leaves it; a conversation nobody is left in is gone.
		c.userIds.remove(me.id);
		if (c.userIds.isEmpty()) conversations.remove(id);
		ok(req, null);
	}

	private void listCards(Server.Req req, long id) throws IOException {
		User me = session(req);
		Conversation c = conversations.get(id);
		if (c == null) {
			error(req, 404, "no such conversation");
			return;
		}
		// Newest first: "newer_than" gives the page just before the anchor, "older_than" the page after.
		List<Card> list = new ArrayList<Card>(c.cards);
		Collections.reverse(list);
		int from = 0, to = Math.min(PAGE, list.size());
		String anchor = req.query.get("card_id");
		if (anchor != null) {
			int at = list.size();
			for (int i = 0; i < list.size(); i++) if (Long.toString(list.get(i).id).equals(anchor)) at = i;
			if ("newer_than".equals(req.query.get("type"))) {
				to = at == list.size() ? 0 : at;
				from = Math.max(0, to - PAGE);
			} else {
				from = Math.min(list.size(), at + 1);
				to = Math.min(list.size(), from + PAGE);
			}
		}
		List<Object> data = new ArrayList<Object>();
		for (Card card : list.subList(from, to)) {
			data.add(cardJson(card, me));
			if (me != null) seen.merge(me.id + "/" + c.id, card.id, Math::max);
		}
		ok(req, data);
	}

	// ---- envelope

	private static long parseId(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void ok(Server.Req req, Object data) throws IOException {
		req.json(200, Server.map("error_code", 0, "data", data));
	}

	private static void error(Server.Req req, int code, String message) throws IOException {
		req.json(code, Server.map("error_code", code, "error_message", message));
	}
}
