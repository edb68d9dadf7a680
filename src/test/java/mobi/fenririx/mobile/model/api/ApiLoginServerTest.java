/*
 * Logs in through Auth.phantomLogIn against a local Server and checks the user id it returns, the
 * PHPSESSID cookie and the Profile filled from it. It then hooks a request interceptor onto the
 * app's shared HTTP client and reloads the profile, to show that the same client sends the login's
 * cookie. Each wait lets the looper run until the Auth or Profile busy flag clears.
 */
package mobi.fenririx.mobile.model.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mobi.fenririx.Looping;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.AppImpl;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.social.bcam.Profile;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Server;

/** A login against the stand-in server: the user comes back, and its session cookie goes on the next call. */
@RunWith(RobolectricTestRunner.class)
public class ApiLoginServerTest {
	private Server server;

	@Before
	public void startServer() throws Exception {
		AppSingletons.reset();
		// The server keeps its data in a new temp directory per test.
		File data = Files.createTempDirectory("server-data").toFile();
		server = new Server(data);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void loginReturnsTheUserAndItsCookieGoesOnTheNextCall() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Auth auth = AppImpl.from(app).auth();
		Auth.ProfileValues values = new Auth.ProfileValues();
		values.userName = "Ann";
		auth.phantomLogIn(values, "test");
		// Login runs asynchronously; wait until Auth is no longer logging in.
		Looping.idleUntil(() -> !auth.isLoggingIn());

		assertTrue(auth.isPhantomLoggedIn());
		assertTrue(auth.getUserId() > 0);
		assertEquals("PHPSESSID", auth.getCookie().getName());
		Profile profile = Profile.getInstance(app);
		assertEquals("Ann", profile.getProfile().name);
		// The profile's uid is the server's user id as text.
		assertEquals(Long.toString(auth.getUserId()), profile.getProfile().uid);

		// The next call on the app's shared client (a profile reload) carries the login's session.
		List<String> sent = new ArrayList<>();
		// The interceptor records the value of each Cookie header on every later request of this
		// client.
		AppImpl.from(app).httpClient().client().addRequestInterceptor((request, context) -> {
			for (Header header : request.getHeaders("Cookie")) {
				sent.add(header.getValue());
			}
		});
		profile.requestUpdate();
		Looping.idleUntil(() -> !profile.isUpdating());
		// Exactly one Cookie header was sent, in name=value form with the login's session value.
		assertEquals(List.of("PHPSESSID=" + auth.getCookie().getValue()), sent);
		assertEquals("Ann", profile.getProfile().name);
	}
}
