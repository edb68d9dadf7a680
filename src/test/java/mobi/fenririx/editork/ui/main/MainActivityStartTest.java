/*
 * Starts MainActivity through Robolectric with launcher, page-extra and image-capture intents. It
 * checks the pager's current page, the tab strip's visibility, the keep-screen-on window flag and
 * the services queued on the application. Each test resets the app's static singletons, and start
 * keeps the built controller in the shared field so tearDown can destroy it. For events posted on
 * the default EventBus and for tab clicks, the tests idle the main looper before reading the page.
 */
package mobi.fenririx.editork.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import de.greenrobot.event.EventBus;

import java.time.Duration;

import mobi.fenririx.common.segment.PagerAdapter;
import mobi.fenririx.editork.R;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.decorations.DecorationsSyncService;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.ui.camera2.CameraSegment;
import mobi.fenririx.mobile.ui.camera2.events.OpenGallery;
import mobi.fenririx.mobile.ui.gallery.PhoneGallerySegment;
import mobi.fenririx.mobile.ui.profile.SettingsSegment;
import mobi.fenririx.mobile.ui.social.facebook.FacebookAlbumsSegment;
import mobi.fenririx.mobile.ui.social.instagram.InstagramPicturesSegment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity started by the intents the launcher and other apps send: pages, tab strip, events. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
	/**
	 * Set by start and read by tearDown. It stays null when a test fails before starting the
	 * activity, hence the null check there.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void freshApp() throws ReflectiveOperationException {
		AppSingletons.reset();
	}

	@After
	public void tearDown() {
		// Leaves EventBus (a process-wide bus) without this activity.
		if (controller != null) {
			// Pause, stop and destroy in the order Android uses when the user leaves.
			controller.pause().stop().destroy();
		}
	}

	private MainActivity start(Intent intent) {
		// setup() takes the activity through create, start, resume and visible, so views are
		// attached and laid out when the test reads them.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return controller.get();
	}

	private static Intent launcher() {
		// Uses the launcher's action and category but addresses MainActivity by class name, so no
		// intent resolution is involved.
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
	}

	private static ViewPager pager(MainActivity activity) {
		return (ViewPager) activity.findViewById(R.id.content);
	}

	private static boolean keepsScreenOn(MainActivity activity) {
		// Reads the window's flag bit. The camera page expects it set and the other pages expect
		// it cleared, as the tests below check.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void launcherStartWithoutCameraPrefShowsGalleryUnderFiveTabs() {
		Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the preference is stored before start builds the
		// activity.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(MainActivity.KEY_START_CAMERA, false).commit();
		MainActivity activity = start(launcher());

		ViewPager pager = pager(activity);
		PagerAdapter adapter = (PagerAdapter) pager.getAdapter();
		// With the camera preference off, the launcher start lands on index 1, the gallery,
		// instead of the camera at 0.
		assertEquals(1, pager.getCurrentItem());
		Class<?>[] pages = {CameraSegment.class, PhoneGallerySegment.class, FacebookAlbumsSegment.class,
				InstagramPicturesSegment.class, SettingsSegment.class};
		assertEquals(pages.length, adapter.getCount());
		for (int i = 0; i < pages.length; i++) {
			assertEquals(pages[i], adapter.getItem(i).getClass());
		}
		assertTrue(adapter.getItem(1).getView().isShown());

		SmartTabLayout strip = (SmartTabLayout) activity.findViewById(R.id.viewpagertab);
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.topbar_shadow).getVisibility());
		// The strip's first child holds the tabs, so five children means one tab per page.
		assertEquals(5, ((LinearLayout) strip.getChildAt(0)).getChildCount());
		assertTrue(strip.getTabAt(1).isSelected());
		assertTrue(!keepsScreenOn(activity));

		// A launcher start kicks the card queue and the decorations sync.
		Intent first = shadowOf(app).getNextStartedService();
		assertEquals(PostCardService.class.getName(), first.getComponent().getClassName());
		// -1 is the default, so an intent without the action extra fails the check instead of
		// matching by chance.
		assertEquals(3, first.getIntExtra("action", -1));
		assertEquals(DecorationsSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void pageExtraIsHonouredOnStartAndOnNewIntent() {
		// The profile id selects index 4, which is SettingsSegment in the page list of the first
		// test.
		MainActivity activity = start(launcher().putExtra(MainActivity.EXTRA_SHOW_PAGE, MainActivity.PAGE_ID_PROFILE));
		ViewPager pager = pager(activity);
		assertEquals(4, pager.getCurrentItem());
		assertTrue(((PagerAdapter) pager.getAdapter()).getItem(4).getView().isShown());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpagertab).getVisibility());

		// newIntent delivers to the already resumed activity instead of building a new one. Here
		// the extra is a plain int 2.
		controller.newIntent(new Intent(activity, MainActivity.class).putExtra(MainActivity.EXTRA_SHOW_PAGE, 2));
		assertEquals(2, pager.getCurrentItem());
	}

	@Test
	public void imageCaptureStartHoldsOnlyTheCamera() {
		Application app = RuntimeEnvironment.getApplication();
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).addCategory(Intent.CATEGORY_DEFAULT)
				.setPackage(app.getPackageName()).putExtra(MainActivity.EXTRA_SHOW_PAGE, 3);
		// Another app's capture request reaches MainActivity through its manifest filter.
		assertEquals(MainActivity.class.getName(),
				app.getPackageManager().resolveActivity(capture, 0).activityInfo.name);
		MainActivity activity = start(capture);

		ViewPager pager = pager(activity);
		// A capture start builds a single page, the camera, at index 0.
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.GONE, activity.findViewById(R.id.viewpagertab).getVisibility());
		assertTrue(keepsScreenOn(activity));
		// null means neither PostCardService nor DecorationsSyncService was queued, unlike on a
		// launcher start.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void openGalleryEventMovesFromCameraToGallery() {
		MainActivity activity = start(launcher());
		ViewPager pager = pager(activity);
		// No page extra and no preference are written here, so with fresh preferences the launcher
		// start opens on the camera.
		assertEquals(0, pager.getCurrentItem());
		assertTrue(keepsScreenOn(activity));

		EventBus.getDefault().post(new OpenGallery());
		// Runs the main looper's queued and delayed work for two simulated seconds, so the page
		// change has finished before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpagertab).getVisibility());
		assertTrue(!keepsScreenOn(activity));
	}

	@Test
	public void tabClickChangesPage() {
		MainActivity activity = start(launcher().putExtra(MainActivity.EXTRA_SHOW_PAGE, 1));
		SmartTabLayout strip = (SmartTabLayout) activity.findViewById(R.id.viewpagertab);

		// Moves from page 1 to page 3, the Instagram pictures page.
		strip.getTabAt(3).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		ViewPager pager = pager(activity);
		assertEquals(3, pager.getCurrentItem());
		assertTrue(((PagerAdapter) pager.getAdapter()).getItem(3).getView().isShown());
		assertTrue(strip.getTabAt(3).isSelected());
	}
}
