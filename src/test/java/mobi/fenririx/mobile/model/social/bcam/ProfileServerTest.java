package mobi.fenririx.mobile.model.social.bcam;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import mobi.fenririx.Looping;
import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.common.CommonApp;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.ui.profile.CommonLoadFollowRelationTask;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Server;

/** The profile's load and edit, and follow relationships, against the stand-in server after a device login. */
@RunWith(RobolectricTestRunner.class)
public class ProfileServerTest {
	private Server server;

	@Before
	public void startServer() throws Exception {
		AppSingletons.reset();
		// A new directory per test, so the server's users and follows start empty.
		File data = Files.createTempDirectory("server-data").toFile();
		server = new Server(data);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs a task as the app does and waits for its callback on the main thread. */
	private static <T> T run(CallbackAsyncTask<T> task) throws Exception {
		// Result and error are kept as a pair: a non-null pair marks the callback as run even when
		// the result itself is null.
		AtomicReference<Object[]> done = new AtomicReference<>();
		task.execute((worker, result, error) -> done.set(new Object[] {result, error}));
		Looping.idleUntil(() -> done.get() != null);
		// An error from the task fails the test; when it is a Throwable it becomes the
		// AssertionError's cause.
		if (done.get()[1] != null) {
			throw new AssertionError(done.get()[1]);
		}
		@SuppressWarnings("unchecked")
		T result = (T) done.get()[0];
		return result;
	}

	/** Another device signs in on the server, so there is someone to follow; returns its user id. */
	private static String otherUser() throws Exception {
		// A request straight to the local server, outside the app's HTTP client, so this second
		// login leaves the app's Auth alone.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1/api/v4/service/device/login/other-device").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// Opening and closing the output stream sends the POST with an empty body.
		connection.getOutputStream().close();
		// The id is read as text because the follow tasks take it as a String.
		return new ObjectMapper().readTree(connection.getInputStream()).get("data").get("user_id").asText();
	}

	@Test
	public void profileEditAndFollowRelationship() throws Exception {
		String otherId = otherUser();
		Application app = RuntimeEnvironment.getApplication();
		CommonApp common = AppImpl.from(app);
		Auth auth = common.auth();
		auth.phantomLogIn(new Auth.ProfileValues(), "test");
		// The device login runs in the background; the user id is read only after it ends.
		Looping.idleUntil(() -> !auth.isLoggingIn());

		// The login loaded the profile; an edit is sent and the profile read back from the server.
		Profile profile = Profile.getInstance(app);
		assertEquals(Long.toString(auth.getUserId()), profile.getProfile().uid);
		assertEquals("Anonymous", profile.getProfile().name);
		profile.requestEdit("Bob", null);
		Looping.idleUntil(() -> "Bob".equals(profile.getProfile().name));
		// Reading the profile back through LoadProfileTask shows the server kept the name, not
		// just the local copy.
		assertEquals("Bob", run(new LoadProfileTask(auth.getUserId(), common.httpClient())).name);

		// Follow, then the other user's profile shows it; CommonLoadFollowRelationTask undoes it.
		assertEquals(0, (int) run(new FollowUserTask(otherId, FollowUserTask.RelationAction.RELATION_FOLLOW, auth, common.httpClient())));
		BCUser other = run(new LoadProfileTask(Long.parseLong(otherId), common.httpClient()));
		assertEquals(BCUser.Relation.R_FOLLOWED, other.relationTo);
		assertEquals(BCUser.Relation.R_NONE, other.relationFrom);
		assertEquals(1, other.followersCount);
		assertEquals(1, run(new LoadProfileTask(auth.getUserId(), common.httpClient())).followingsCount);

		assertEquals(0, (int) run(new CommonLoadFollowRelationTask(app, otherId, CommonLoadFollowRelationTask.RelationAction.RELATION_UNFOLLOW)));
		other = run(new LoadProfileTask(Long.parseLong(otherId), common.httpClient()));
		assertEquals(BCUser.Relation.R_NONE, other.relationTo);
		assertEquals(0, other.followersCount);
		// Blocking is done after the unfollow, from a relationship of R_NONE.
		assertEquals(0, (int) run(new CommonLoadFollowRelationTask(app, otherId, CommonLoadFollowRelationTask.RelationAction.RELATION_BLOCK)));
		assertEquals(BCUser.Relation.R_BLOCKED, run(new LoadProfileTask(Long.parseLong(otherId), common.httpClient())).relationTo);
		// The server's error code comes back for a user it doesn't know.
		assertEquals(404, (int) run(new FollowUserTask("999", FollowUserTask.RelationAction.RELATION_FOLLOW, auth, common.httpClient())));
	}
}
