/*
 * Drives Facebook login through the real MainActivity, with a local Server behind Auth. A click on
 * the settings page opens FacebookActivity, and facebookResult builds that activity's answer so
 * the SDK's own result handling hands the token to Auth. stateHandler records every StateChanged
 * message so the tests can check the last state after login and logout, and prefs() reads the Auth
 * preferences file to see what is kept. tearDown destroys the activity, clears the SDK's current
 * token and stops the server, so a token from one test does not reach the next.
 */
package mobi.fenririx.mobile.model.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import mobi.fenririx.Looping;
import mobi.fenririx.common.message.Handler;
import mobi.fenririx.common.segment.PagerAdapter;
import mobi.fenririx.editork.common.App;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.editork.ui.main.MainActivity;
import mobi.fenririx.mobile.R;
import mobi.fenririx.mobile.model.social.bcam.Profile;
import mobi.fenririx.mobile.ui.dialogs.AlertDialog;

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

/** Facebook login and logout from the settings page, and the login MainActivity starts on any result. */
@RunWith(RobolectricTestRunner.class)
public class AuthLoginTest {
	/**
	 * TemporaryFolder gives the server a new data folder in each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Server server;
	private ActivityController<MainActivity> controller;
	private final List<StateChanged> states = new ArrayList<StateChanged>();
	private final Handler<StateChanged> stateHandler = new Handler<StateChanged>(StateChanged.class, false) {
		@Override
		protected void handle(StateChanged message) {
			states.add(message);
		}
	};

	@Before
	public void setUp() throws Exception {
		AppSingletons.reset();
		// Registered before any activity starts, so every StateChanged from the login is recorded.
		stateHandler.register();
		// No Play services here: the SDK's advertising-id lookup can't bind, as on such a device.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		server = new Server(tmp.newFolder());
		server.start();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		AccessToken.setCurrentAccessToken(null);
		server.stop();
	}

	private View startOnSettings() {
		// EXTRA_SHOW_PAGE 4 opens the pager at the same index whose page is read below.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.EXTRA_SHOW_PAGE, 4);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		ViewPager pager = (ViewPager) controller.get().findViewById(mobi.fenririx.editork.R.id.content);
		// The adapter's item 4 is the settings page, whose view holds the Facebook block.
		return ((PagerAdapter) pager.getAdapter()).getItem(4).getView();
	}

	/**
	 * The token expires an hour from now and was refreshed now, for SDK user id 100 with three
	 * permissions.
	 */
	private static AccessToken token(String value) {
		return new AccessToken(value, FacebookSdk.getApplicationId(), "100", Arrays.asList("user_photos", "email", "user_likes"),
				null, null, new Date(System.currentTimeMillis() + 3600000L), new Date());
	}

	/** What FacebookActivity hands back after its sign-in host: the SDK's own token result for the request it was given. */
	private static Intent facebookResult(Intent started, AccessToken token) throws Exception {
		// The LoginClient.Request the SDK put into the launch intent, so the built result answers
		// the login it started.
		Parcelable request = started.getParcelableExtra("request");
		// Reflection is used because LoginClient.Result and its createTokenResult factory are not
		// public.
		Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
		Method create = result.getDeclaredMethod("createTokenResult", Class.forName("com.facebook.login.LoginClient$Request"), AccessToken.class);
		create.setAccessible(true);
		Bundle extras = new Bundle();
		// The SDK reads the login result from this extra key.
		extras.putParcelable("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, token));
		return new Intent().putExtras(extras);
	}

	@Test
	public void facebookLoginFromSettingsThenLogout() throws Exception {
		View page = startOnSettings();
		MainActivity activity = controller.get();
		Auth auth = App.getAuthStatic();
		// Not selected: the page shows no Facebook login yet.
		assertFalse(page.findViewById(R.id.facebook_logout).isSelected());

		// The Facebook block opens the SDK's login screen; its answer comes back through App's CallbackManager.
		page.findViewById(R.id.block_facebook).performClick();
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
		// Hands the built result back as if FacebookActivity finished with RESULT_OK.
		shadowOf(activity).receiveResult(login, Activity.RESULT_OK, facebookResult(login, token("fb-settings")));
		// The result starts the server login at once; it ends asynchronously.
		assertTrue(auth.isLoggingIn());
		Looping.idleUntil(() -> !auth.isLoggingIn());

		assertEquals(Auth.LoginType.FACEBOOK, auth.getLoginType());
		assertTrue(auth.hasAuthData(Auth.LoginType.FACEBOOK));
		assertTrue(auth.getUserId() > 0);
		assertEquals("PHPSESSID", auth.getCookie().getName());
		assertEquals(Long.toString(auth.getUserId()), Profile.getInstance(activity).getProfile().uid);
		assertEquals("facebook", Profile.getInstance(activity).getProfile().service);
		// The last recorded state is logged in and no longer logging in.
		StateChanged last = states.get(states.size() - 1);
		assertTrue(last.isLoggedIn && !last.isLoggingIn);
		// The login type is kept in the prefs as the enum's ordinal.
		assertEquals(Auth.LoginType.FACEBOOK.ordinal(), prefs().getInt("login_type", -1));

		// The page shows it once it is shown again; a second click asks to log out.
		controller.pause().resume();
		assertTrue(page.findViewById(R.id.facebook_logout).isSelected());
		page.findViewById(R.id.block_facebook).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming the dialog logs out at once, with no wait needed.
		AuthTestSupport.clickPositive(dialog);
		assertFalse(auth.isLoggedIn());
		assertNull(auth.getCookie());
		assertNull(AccessToken.getCurrentAccessToken());
		assertFalse(page.findViewById(R.id.facebook_logout).isSelected());
		assertFalse(states.get(states.size() - 1).isLoggedIn);
		// Logout removes the saved login type and the saved Facebook token.
		assertEquals(-1, prefs().getInt("login_type", -1));
		assertNull(prefs().getString("facebook_token", null));
	}

	@Test
	public void mainActivityLogsInAnSdkTokenAfterAnyResult() throws Exception {
		startOnSettings();
		Auth auth = App.getAuthStatic();
		// A token the SDK already holds (set by its login host) is logged in on the next activity result.
		AccessToken.setCurrentAccessToken(token("fb-main"));
		// An intent unrelated to Facebook, so only MainActivity's general result path is
		// exercised.
		Intent other = new Intent("unrelated");
		controller.get().startActivityForResult(other, 77);
		// A cancelled result with no data still makes MainActivity log in the token the SDK
		// already holds.
		shadowOf(controller.get()).receiveResult(other, Activity.RESULT_CANCELED, null);
		Looping.idleUntil(() -> !auth.isLoggingIn());
		assertTrue(auth.isLoggedInNotPhantom());
		long userId = auth.getUserId();

		// The same token again is the same server user; a new App reads the login back from the prefs.
		AppSingletons.reset();
		// A new Auth on the same application reads login type, user id and cookie from the prefs
		// written above.
		Auth restored = new Auth(RuntimeEnvironment.getApplication());
		assertEquals(Auth.LoginType.FACEBOOK, restored.getLoginType());
		assertEquals(userId, restored.getUserId());
		assertNotNull(restored.getCookie());
	}

	private static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Auth.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	}
}
