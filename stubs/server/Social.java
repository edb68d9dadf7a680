// Stand-in for Facebook Graph, Instagram and Odnoklassniki, which can't be had here.
//   Graph:     albums and photos of <data>/graph/<access token>/<album>/<images>
//   Instagram: media of <data>/instagram/<access token>/<images>, likes kept per token
//   Odnoklassniki: an authorize page that hands out codes, and token.do exchanging a code or a refresh
//   token it issued for an access token (one Odnoklassniki account per server).
// Ids are stable numbers made from the file paths.
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

class Social {

	static final int PAGE = 25;
	private static final int[] WIDTHS = {960, 720, 480, 320, 130};

	private final Server server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Set<String>> instagramLikes = new HashMap<String, Set<String>>();
	private final Set<String> okCodes = new HashSet<String>();
	private final Set<String> okRefreshTokens = new HashSet<String>();
	private final Set<String> okAccessTokens = new HashSet<String>();
	private final String okUserId;

	Social(Server server) {
		this.server = server;
		// The single user id is drawn at random for each server start, so it changes on restart,
		// unlike a real Odnoklassniki account id, which stays the same.
		okUserId = Long.toString(Math.abs(random.nextLong() % 1000000000000L));
	}

	static long stableId(String path) {
		CRC32 crc = new CRC32();
		crc.update(path.getBytes(StandardCharsets.UTF_8));
		return crc.getValue() + 100000000000L;
	}

	private static File[] sorted(File dir, boolean dirs) {
		File[] files = dir.listFiles(f -> f.isDirectory() == dirs && !f.getName().startsWith("."));
		if (files == null) return new File[0];
		Arrays.sort(files);
		return files;
	}

	private static String baseName(File f) {
		return f.getName().replaceFirst("\\.[^.]*$", "");
	}

	// ---- Facebook Graph

	void graph(Server.Req req) throws IOException {
		String token = req.query.get("access_token");
		File tokenDir = new File(server.dataDir, "graph/" + token);
		if (token == null || token.contains("/") || !tokenDir.isDirectory()) {
			req.json(400, Server.map("error", Server.map("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190)));
			return;
		}
		// Every album and photo of this token by id.
		Map<String, File> albums = new java.util.LinkedHashMap<String, File>();
		Map<String, File> photos = new HashMap<String, File>();
		for (File album : sorted(tokenDir, true)) {
			albums.put(Long.toString(stableId(token + "/" + album.getName())), album);
			for (File photo : sorted(album, false)) photos.put(photoId(token, photo), photo);
		}
		String[] p = req.path.substring(1).split("/");
		int offset = req.query.containsKey("offset") ? Integer.parseInt(req.query.get("offset")) : 0;
		if (p.length == 2 && p[0].equals("me") && p[1].equals("albums")) {
			List<Object> data = new ArrayList<Object>();
			for (Map.Entry<String, File> e : albums.entrySet()) {
				File[] list = sorted(e.getValue(), false);
				data.add(Server.map("id", e.getKey(), "name", e.getValue().getName(), "count", list.length,
						"cover_photo", list.length == 0 ? null : Server.map("id", photoId(token, list[0]))));
			}
			page(req, data, offset, "/me/albums", token);
		} else if (p.length == 2 && p[1].equals("photos") && albums.containsKey(p[0])) {
			List<Object> data = new ArrayList<Object>();
			int position = 0;
			for (File photo : sorted(albums.get(p[0]), false)) data.add(photoJson(token, photo, ++position));
			page(req, data, offset, "/" + p[0] + "/photos", token);
		} else if (p.length == 2 && p[1].equals("picture") && (photos.containsKey(p[0]) || albums.containsKey(p[0]))) {
			File photo = photos.get(p[0]);
			if (photo == null) {
				File[] list = sorted(albums.get(p[0]), false);
				photo = list.length == 0 ? null : list[0];
			}
			if (photo == null) {
				req.send(404, "text/plain", new byte[0]);
				return;
			}
			byte[] bytes = Files.readAllBytes(photo.toPath());
			String width = req.query.get("width");
			byte[] scaled = width == null ? bytes : Server.scaledJpeg(bytes, Integer.parseInt(width));
			req.send(200, scaled == bytes ? Server.contentType(photo) : "image/jpeg", scaled);
		} else if (p.length == 1 && photos.containsKey(p[0])) {
			File photo = photos.get(p[0]);
			req.json(200, photoJson(token, photo, Arrays.asList(sorted(photo.getParentFile(), false)).indexOf(photo) + 1));
		} else {
			req.json(404, Server.map("error", Server.map("message", "Unknown path components: " + req.path, "type", "OAuthException", "code", 2500)));
		}
	}

	private static String photoId(String token, File photo) {
		return Long.toString(stableId(token + "/" + photo.getParentFile().getName() + "/" + photo.getName()));
	}

	private Map<String, Object> photoJson(String token, File photo, int position) throws IOException {
		String id = photoId(token, photo);
		String base = server.url("graph.facebook.com", "/" + id + "/picture?access_token=" + Server.enc(token));
		int[] size = Server.imageSize(photo);
		List<Object> images = new ArrayList<Object>();
		if (size != null) {
			images.add(Server.map("width", size[0], "height", size[1], "source", base));
			for (int w : WIDTHS) {
				if (w < size[0]) images.add(Server.map("width", w, "height", Math.max(1, Math.round(size[1] * (float) w / size[0])), "source", base + "&width=" + w));
			}
		}
		return Server.map("id", id, "name", baseName(photo), "picture", base + "&width=130", "source", base,
				"position", position, "images", images);
	}

	private void page(Server.Req req, List<Object> all, int offset, String path, String token) throws IOException {
		int end = Math.min(all.size(), offset + PAGE);
		Map<String, Object> reply = Server.map("data", all.subList(Math.min(offset, end), end));
		if (end < all.size()) {
			reply.put("paging", Server.map("next", server.url("graph.facebook.com", path + "?access_token=" + Server.enc(token) + "&offset=" + end)));
		}
		req.json(200, reply);
	}

	// ---- Instagram

	void instagram(Server.Req req) throws IOException {
		if (req.path.startsWith("/oauth/authorize")) {
			// The sign-in page signs in as the first account the data folder has.
			File[] accounts = sorted(new File(server.dataDir, "instagram"), true);
			String redirect = req.query.get("redirect_uri");
			req.redirect(accounts.length == 0 ? redirect + "?error=access_denied&error_reason=user_denied"
					: redirect + "#access_token=" + Server.enc(accounts[0].getName()));
			return;
		}
		String token = req.query.containsKey("access_token") ? req.query.get("access_token") : req.field("access_token");
		File dir = new File(server.dataDir, "instagram/" + token);
		if (token == null || token.contains("/") || !dir.isDirectory()) {
			req.json(400, Server.map("meta", Server.map("code", 400, "error_type", "OAuthAccessTokenException", "error_message", "The access_token provided is invalid.")));
			return;
		}
		// Likes are held in memory only, so they are gone when the server restarts, unlike
		// Instagram, which keeps them.
		Set<String> likes = instagramLikes.computeIfAbsent(token, k -> new HashSet<String>());
		List<File> media = new ArrayList<File>(Arrays.asList(sorted(dir, false)));
		// Newest first.
		media.sort((a, b) -> a.lastModified() != b.lastModified() ? Long.compare(b.lastModified(), a.lastModified()) : a.getName().compareTo(b.getName()));
		Map<String, File> byId = new HashMap<String, File>();
		for (File f : media) byId.put(mediaId(token, f), f);
		String[] p = req.path.replaceAll("/+$", "").substring(1).split("/");
		if (req.path.matches("/v1/users/self/media/recent/?")) {
			int from = 0;
			String maxId = req.query.get("max_id");
			if (maxId != null) from = media.indexOf(byId.get(maxId)) + 1;
			int end = Math.min(media.size(), from + 20);
			List<Object> data = new ArrayList<Object>();
			for (File f : media.subList(from, end)) data.add(mediaJson(token, f, likes));
			Map<String, Object> pagination = Server.map();
			if (end < media.size()) {
				String last = mediaId(token, media.get(end - 1));
				pagination.put("next_url", server.url("api.instagram.com", "/v1/users/self/media/recent/?access_token=" + Server.enc(token) + "&max_id=" + last));
				pagination.put("next_max_id", last);
			}
			req.json(200, Server.map("pagination", pagination, "meta", Server.map("code", 200), "data", data));
		} else if (p.length == 4 && p[1].equals("media") && p[3].equals("likes") && byId.containsKey(p[2])) {
			if (req.method.equals("POST")) likes.add(p[2]);
			else if (req.method.equals("DELETE")) likes.remove(p[2]);
			req.json(200, Server.map("meta", Server.map("code", 200), "data", null));
		} else if (p.length == 4 && p[1].equals("media") && byId.containsKey(p[2]) && p[3].matches("image_\\d+\\.jpg")) {
			byte[] bytes = Files.readAllBytes(byId.get(p[2]).toPath());
			byte[] scaled = Server.scaledJpeg(bytes, Integer.parseInt(p[3].replaceAll("\\D", "")));
			req.send(200, scaled == bytes ? Server.contentType(byId.get(p[2])) : "image/jpeg", scaled);
		} else {
			req.json(400, Server.map("meta", Server.map("code", 400, "error_type", "APINotFoundError", "error_message", "invalid media id or path")));
		}
	}

	private static String mediaId(String token, File f) {
		return stableId(token + "/" + f.getName()) + "_" + stableId(token);
	}

	private Map<String, Object> mediaJson(String token, File f, Set<String> likes) throws IOException {
		String id = mediaId(token, f);
		Map<String, Object> images = Server.map();
		int[] size = Server.imageSize(f);
		String[] kinds = {"thumbnail", "low_resolution", "standard_resolution"};
		int[] widths = {150, 320, 640};
		for (int i = 0; i < kinds.length; i++) {
			int w = size == null ? widths[i] : Math.min(widths[i], size[0]);
			int h = size == null ? widths[i] : Math.max(1, Math.round(size[1] * (float) w / size[0]));
			images.put(kinds[i], Server.map("url", server.url("api.instagram.com", "/v1/media/" + id + "/image_" + w + ".jpg?access_token=" + Server.enc(token)),
					"width", w, "height", h));
		}
		boolean liked = likes.contains(id);
		// The like count is 1 or 0 from this token's own like alone, unlike Instagram, where it
		// counts the likes of every user.
		return Server.map("id", id, "type", "image", "created_time", Long.toString(f.lastModified() / 1000),
				"images", images, "likes", Server.map("count", liked ? 1 : 0), "user_has_liked", liked,
				"caption", Server.map("text", baseName(f)));
	}

	// ---- Odnoklassniki

	synchronized void odnoklassniki(Server.Req req) throws IOException {
		if (req.path.equals("/oauth/authorize")) {
			// Every request gets a code at once, with no sign-in or consent page, unlike
			// Odnoklassniki, which first asks the user to sign in and allow the app.
			String code = Long.toHexString(random.nextLong());
			okCodes.add(code);
			req.redirect(req.query.get("redirect_uri") + "?code=" + code);
		} else if (req.path.equals("/oauth/token.do")) {
			Map<String, String> q = new HashMap<String, String>(req.query);
			for (Server.Part part : req.parts.values()) q.put(part.name, part.text());
			String grant = String.valueOf(q.get("grant_type"));
			String refresh = null;
			if (grant.equals("authorization_code") && okCodes.remove(q.get("code"))) {
				refresh = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
				okRefreshTokens.add(refresh);
			} else if (!(grant.equals("refresh_token") && okRefreshTokens.contains(q.get("refresh_token")))) {
				req.json(200, Server.map("error", "invalid_grant", "error_description", "unknown " + grant));
				return;
			}
			String access = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
			okAccessTokens.add(access);
			req.json(200, Server.map("access_token", access, "token_type", "session", "refresh_token", refresh));
		} else {
			req.json(404, Server.map("error", "not_found", "error_description", req.path));
		}
	}

	synchronized String okUserForAccessToken(String token) {
		return okAccessTokens.contains(token) ? okUserId : null;
	}
}
