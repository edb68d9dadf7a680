package mobi.fenririx.mobile.ui.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.fenririx.Looping;
import mobi.fenririx.common.segment.PagerAdapter;
import mobi.fenririx.editork.common.App;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.editork.ui.main.MainActivity;
import mobi.fenririx.mobile.R;
import mobi.fenririx.mobile.model.auth.Auth;
import mobi.fenririx.mobile.model.auth.AuthTestSupport;
import mobi.fenririx.mobile.model.social.instagram.Instagram;
import mobi.fenririx.mobile.ui.social.instagram.InstagramAuthWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.Server;

/**
 * The Instagram and Odnoklassniki logins in their WebViews. The sign-in page is played by the
 * stand-in server: the test fetches the URL the WebView loaded and hands the redirect it answers
 * with to the activity's WebViewClient, as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Server server;

	@Before
	public void setUp() throws Exception {
		AppSingletons.reset();
		AuthTestSupport.resetSocialSingletons();
		java.io.File data = tmp.newFolder();
		SocialServerData.instagram(data, 2);
		server = new Server(data);
		server.start();
	}

	@After
	public void tearDown() {
		// Stops the server so the next test's server can start.
		server.stop();
	}

	/** The sign-in page's answer to what the WebView loaded: the redirect it sends the browser to. */
	private static String signInRedirect(WebView webView) throws IOException {
		// A browser sends spaces in a URL as %20.
		String url = shadowOf(webView).getLastLoadedUrl().replace(" ", "%20");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Keeps the 302 so its Location can be handed to the WebViewClient. Following it would
		// load the app's redirect URI instead.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		return location;
	}

	private static boolean redirect(WebView webView, String url) {
		// Calls the client as the WebView would on navigation. It returns true when the client
		// handles the URL.
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	@Test
	public void instagramLoginFromSettingsThenLogout() throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.EXTRA_SHOW_PAGE, 4);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, start).setup();
		ViewPager pager = (ViewPager) main.get().findViewById(mobi.fenririx.editork.R.id.content);
		View page = ((PagerAdapter) pager.getAdapter()).getItem(4).getView();
		// Not selected means not logged in yet.
		assertFalse(page.findViewById(R.id.instagram_logout).isSelected());

		page.findViewById(R.id.block_instagram).performClick();
		Intent login = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(InstagramAuthWebActivity.class.getName(), login.getComponent().getClassName());
		ActivityController<InstagramAuthWebActivity> web = Robolectric.buildActivity(InstagramAuthWebActivity.class, login).setup();
		WebView webView = (WebView) web.get().findViewById(R.id.webView);

		// A denial ends the page with an error and no token.
		assertTrue(redirect(webView, "http://bcam.example/instagram/login-redirect-android?error=access_denied"));
		assertEquals("access_denied", shadowOf(web.get()).getResultIntent().getStringExtra("error"));
		assertNull(shadowOf(web.get()).getResultIntent().getStringExtra("token"));

		// Other pages stay in the WebView; the redirect with the token ends it.
		assertTrue(redirect(webView, "https://instagram.com/accounts/login/"));
		assertEquals("https://instagram.com/accounts/login/", shadowOf(webView).getLastLoadedUrl());
		// A fresh activity, so its last loaded URL is the sign-in page again rather than the login
		// page loaded just above.
		web = Robolectric.buildActivity(InstagramAuthWebActivity.class, login).setup();
		webView = (WebView) web.get().findViewById(R.id.webView);
		redirect(webView, signInRedirect(webView));
		assertTrue(web.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web.get()).getResultCode());
		Intent result = shadowOf(web.get()).getResultIntent();
		assertEquals(SocialServerData.INSTAGRAM_TOKEN, result.getStringExtra("token"));

		// MainActivity hands it to the Instagram page, which stores it; the settings page shows it.
		shadowOf(main.get()).receiveResult(login, Activity.RESULT_OK, result);
		Instagram instagram = Instagram.instance(main.get());
		assertEquals(SocialServerData.INSTAGRAM_TOKEN, instagram.getToken());
		// Pause and resume refresh the settings page's login state.
		main.pause().resume();
		assertTrue(page.findViewById(R.id.instagram_logout).isSelected());

		page.findViewById(R.id.block_instagram).performClick();
		// Logout goes through a confirmation dialog.
		AuthTestSupport.clickPositive(ShadowDialog.getLatestDialog());
		assertFalse(instagram.isLoggedIn());
		assertFalse(page.findViewById(R.id.instagram_logout).isSelected());
		main.pause().stop().destroy();
	}

	@Test
	public void odnoklassnikiCodeIsExchangedAndLoggedIn() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OdnoklasnikiAuthActivity.class);
		OdnoklasnikiAuthActivity activity = Robolectric.buildActivity(OdnoklasnikiAuthActivity.class, intent).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		String location = signInRedirect(webView);
		assertTrue(location.startsWith(OdnoklasnikiAuthActivity.REDIRECT_URI + "?code="));

		// The code is exchanged at token.do for the tokens the activity returns.
		redirect(webView, location);
		// The code exchange runs asynchronously; the activity finishes once the tokens or an error
		// arrive.
		Looping.idleUntil(activity::isFinishing);
		Intent result = shadowOf(activity).getResultIntent();
		// The message shows the server's error if there is one.
		assertNull(result.getStringExtra("error"), result.getStringExtra("error"));
		String accessToken = result.getStringExtra("access_token");
		assertNotNull(accessToken);
		assertNotNull(result.getStringExtra("refresh_token"));

		// The same code a second time is refused: the activity returns the server's error.
		activity = Robolectric.buildActivity(OdnoklasnikiAuthActivity.class, intent).setup().get();
		redirect((WebView) activity.findViewById(R.id.webView), location);
		// activity is reassigned, so the lambda below needs this effectively final copy.
		OdnoklasnikiAuthActivity second = activity;
		Looping.idleUntil(second::isFinishing);
		// The code was already used above, so the server refuses it.
		assertTrue(shadowOf(second).getResultIntent().getStringExtra("error").startsWith("invalid_grant"));

		// Auth logs the access token in to the own server, with the refresh token.
		Auth auth = App.getAuthStatic();
		auth.odnoklasnikiLogIn(accessToken, result.getStringExtra("token_type"), result.getStringExtra("refresh_token"), "test");
		// The login runs asynchronously; wait until Auth is no longer logging in.
		Looping.idleUntil(() -> !auth.isLoggingIn());
		assertEquals(Auth.LoginType.ODNOKLASNIKI, auth.getLoginType());
		assertTrue(auth.hasAuthData(Auth.LoginType.ODNOKLASNIKI));
		assertTrue(auth.getUserId() > 0);
		assertEquals("PHPSESSID", auth.getCookie().getName());

		auth.logout();
		assertFalse(auth.hasAuthData(Auth.LoginType.ODNOKLASNIKI));
		// Logout also leaves the stored Odnoklassniki data invalid, not just gone from the login
		// types.
		assertFalse(auth.getOdnoklasnikiAuthData().isValid());
	}
}
