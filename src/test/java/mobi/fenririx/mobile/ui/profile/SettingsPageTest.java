/*
 * Tests the settings page that MainActivity shows at pager index 4, under Robolectric. Each test
 * builds the activity through settingsPage, clicks the page's blocks, then checks the default
 * SharedPreferences and the intents the shadow activity recorded. setUp resets the app singletons
 * before each test. tearDown ends the lifecycle of the controller that settingsPage stored, so
 * every test has to call settingsPage before it finishes.
 */
package mobi.fenririx.mobile.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import mobi.fenririx.common.segment.PagerAdapter;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.editork.ui.main.MainActivity;
import mobi.fenririx.mobile.R;
import mobi.fenririx.mobile.ui.conversation.SentLinksActivity;
import mobi.fenririx.mobile.ui.dialogs.PlusDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity's page 4: version, the three camera toggles in the default prefs, and the links out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
	/**
	 * Set only by settingsPage; tearDown uses it without a null check.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Clears shared app state so one test's singletons do not carry into the next.
		AppSingletons.reset();
	}

	@After
	public void tearDown() {
		// Takes the activity from resumed through to destroyed, after setup() in settingsPage
		// brought it up.
		controller.pause().stop().destroy();
	}

	private View settingsPage() {
		// The EXTRA_SHOW_PAGE extra makes the pager open on the settings page, index 4.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.EXTRA_SHOW_PAGE, 4);
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// The page's view exists only after setup() has created and resumed the activity, so it is
		// read from the adapter's item afterwards.
		ViewPager pager = (ViewPager) controller.get().findViewById(mobi.fenririx.editork.R.id.content);
		return ((PagerAdapter) pager.getAdapter()).getItem(4).getView();
	}

	@Test
	public void togglesWritePrefsAndBlocksOpenTheirScreens() {
		View page = settingsPage();
		MainActivity activity = controller.get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// The version row shows a fixed string here.
		assertEquals("1.0", ((TextView) page.findViewById(R.id.version)).getText().toString());
		// Defaults: the camera page at start and blur on, the camera roll off.
		assertTrue(page.findViewById(R.id.camera_checkBox).isSelected());
		assertTrue(page.findViewById(R.id.camera_blur_checkBox).isSelected());
		assertFalse(page.findViewById(R.id.camera_roll_checkBox).isSelected());

		// One click on each block flips both its checkbox and its pref, so every value below is
		// the opposite of its default.
		page.findViewById(R.id.block_camera).performClick();
		page.findViewById(R.id.block_camera_blur).performClick();
		page.findViewById(R.id.block_camera_roll).performClick();
		// Each getBoolean fallback is the opposite of the expected value, so an assert passes only
		// if the pref was really written.
		assertFalse(prefs.getBoolean(MainActivity.KEY_START_CAMERA, true));
		assertFalse(prefs.getBoolean("blur", true));
		assertTrue(prefs.getBoolean("roll", false));
		assertFalse(page.findViewById(R.id.camera_checkBox).isSelected());
		assertFalse(page.findViewById(R.id.camera_blur_checkBox).isSelected());
		assertTrue(page.findViewById(R.id.camera_roll_checkBox).isSelected());
		// A second click on the same block turns it back on, which shows the block toggles rather
		// than only sets.
		page.findViewById(R.id.block_camera).performClick();
		assertTrue(prefs.getBoolean(MainActivity.KEY_START_CAMERA, false));
		assertTrue(page.findViewById(R.id.camera_checkBox).isSelected());

		page.findViewById(R.id.block_links).performClick();
		// getNextStartedActivity takes the oldest recorded intent off the queue, so each check
		// reads the intent from the click just before it.
		assertEquals(SentLinksActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		page.findViewById(R.id.block_plus).performClick();
		assertEquals(PlusDialogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		page.findViewById(R.id.block_rate_us).performClick();
		Intent rate = shadowOf(activity).getNextStartedActivity();
		// The rate block opens the store page for this app's own package.
		assertEquals("market://details?id=" + activity.getPackageName(), rate.getDataString());
		// The rate flag is also stored in this case, where the store intent is started.
		assertTrue(prefs.getBoolean("rate_dialog_shown", false));
	}

	@Test
	public void rateUsOnADeviceWithoutAStoreApp() {
		// With checkActivities(true), only intents that some activity resolves are started. The
		// assertions below show the click records no activity and still sets the rate flag.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		View page = settingsPage();
		page.findViewById(R.id.block_rate_us).performClick();
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(controller.get()).getBoolean("rate_dialog_shown", false));
	}
}
