/*
 * Tests for the camera page's controls, run under Robolectric with DeviceCamera installed as the
 * Camera shadow. Each test first calls DeviceCamera.reset with the facings of the cameras it
 * wants, then builds a CameraPage and drives it with clicks and swipes. Camera work can finish
 * after the click returns, so results are polled with page.waitFor rather than asserted at once.
 * State is shared through static handles: DeviceCamera.last is the Camera opened most recently,
 * CameraPage.camera() is its shadow, and CameraEffectManager is a singleton that the page and the
 * test read in common.
 */
package mobi.fenririx.mobile.ui.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.ui.camera2.controller.CameraController;

/** The camera page's controls: preview, camera switch, flash, effects, side bar, toggles, gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class CameraControlsTest {
	/**
	 * DeviceCamera.reset gives each facing the id of its position, so reset(BACK, FRONT) makes the
	 * back camera id 0 and the front camera id 1.
	 */
	private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
	private static final int FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

	/**
	 * Copies the renderer's live parameters into a new CardData, so assertions check what the
	 * preview actually draws, not just the state of the buttons.
	 */
	private static CardData shown(CameraPage page) {
		CardData card = new CardData();
		page.preview.surfaceView.renderer.copyParams(card);
		return card;
	}

	private static int dot(CameraPage page) {
		// Reads the indicator's private currentItem by reflection, so renaming that field breaks
		// this at run time rather than at compile time.
		return ReflectionHelpers.getField(page.view(R.id.indicator), "currentItem");
	}

	/**
	 * One click, then a wait until the newest camera reports the expected flash mode, then a check
	 * of the icon by the resource id its drawable came from. Calls build on each other: starting
	 * from auto, three calls go off, on and back to auto.
	 */
	private static void flashIs(CameraPage page, String mode, int icon) throws InterruptedException {
		page.click(R.id.flashModeSelector);
		page.waitFor(() -> mode.equals(DeviceCamera.last.getParameters().getFlashMode()));
		assertEquals(icon, shadowOf(((ImageView) page.view(R.id.flashModeSelector)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void previewRunsOnTheFrontCameraAndFlashCycles() throws Exception {
		DeviceCamera.reset(BACK, FRONT);
		CameraPage page = new CameraPage(new Intent(Intent.ACTION_MAIN));
		// With no facing saved yet, a fresh page on a device with two cameras opens id 1, the
		// front camera.
		assertEquals(1, CameraPage.camera().getLastOpenedCameraId());
		assertTrue(CameraPage.camera().isPreviewing());
		assertEquals(View.VISIBLE, page.view(R.id.flashModeSelector).getVisibility());
		assertEquals("auto", DeviceCamera.last.getParameters().getFlashMode());
		flashIs(page, "off", R.drawable.camera_flash_off);
		flashIs(page, "on", R.drawable.camera_flash_on);
		flashIs(page, "auto", R.drawable.camera_flash_auto);
	}

	@Test
	public void switchGoesToTheBackCameraAndIsKept() throws Exception {
		DeviceCamera.reset(BACK, FRONT);
		CameraPage page = new CameraPage(new Intent(Intent.ACTION_MAIN));
		// Keeps the front camera so the wait below can tell a newly opened camera apart from it.
		Camera front = DeviceCamera.last;
		page.click(R.id.toggleCameraButton);
		page.waitFor(() -> DeviceCamera.last != front && CameraPage.camera().isPreviewing());
		assertEquals(0, CameraPage.camera().getLastOpenedCameraId());
		// DeviceCamera.startFaceDetection throws unless a preview is running, so this wait also
		// shows that detection was restarted after the back camera's preview began.
		page.waitFor(() -> DeviceCamera.detecting); // face shot stays on
		page.waitFor(() -> shadowOf(((ImageView) page.view(R.id.toggleCameraButton)).getDrawable())
				.getCreatedFromResId() == R.drawable.ic_camera_rear);
		// -1 is only the lookup default, so the wait ends only once the choice has been saved as
		// id 0.
		page.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(page.activity)
				.getInt(CameraController.CAMERA_FACING, -1) == 0);

		// Clearing last lets the next page's open be seen on its own; that page opens id 0 because
		// it reads the saved facing.
		DeviceCamera.last = null;
		new CameraPage(new Intent(Intent.ACTION_MAIN));
		assertEquals(0, CameraPage.camera().getLastOpenedCameraId());
	}

	@Test
	public void oneCameraHidesTheSwitch() throws Exception {
		DeviceCamera.reset(BACK);
		CameraPage page = new CameraPage(new Intent(Intent.ACTION_MAIN));
		// With a single camera there is nothing to switch to; INVISIBLE hides the button while
		// keeping its space in the layout.
		assertEquals(View.INVISIBLE, page.view(R.id.toggleCameraButton).getVisibility());
		assertEquals(0, CameraPage.camera().getLastOpenedCameraId());
	}

	@Test
	public void swipesAndRandomPickTheShownEffect() throws Exception {
		DeviceCamera.reset(BACK, FRONT);
		CameraPage page = new CameraPage(new Intent(Intent.ACTION_MAIN));
		CameraEffectManager effects = CameraEffectManager.getInstance();
		int count = effects.effectsCount();
		// Positions wrap modulo count. For example, with count 5 and at 4: one swipe up gives 0,
		// and two swipes down from there give 3, which equals (4 + 5 - 1) % 5.
		int at = effects.getPosition();
		assertEquals(at, dot(page));
		assertEquals(effects.getEffect(), shown(page).effect);

		page.swipe(350, 100, 160, 160); // up
		assertEquals((at + 1) % count, effects.getPosition());
		assertEquals((at + 1) % count, dot(page));
		assertEquals(effects.getEffect(), shown(page).effect);
		page.swipe(100, 350, 160, 160); // down
		page.swipe(100, 350, 160, 160);
		assertEquals((at + count - 1) % count, dot(page));
		assertEquals(effects.getEffect(), shown(page).effect);

		page.click(R.id.random);
		// Which effect random picks is not fixed, so the test only checks that the indicator and
		// the renderer follow the manager.
		assertEquals(effects.getPosition(), dot(page));
		assertEquals(effects.getEffect(), shown(page).effect);
	}

	@Test
	public void sideBarPicksAGroupAndItsBadgeGoesAfterThreeVisits() throws Exception {
		DeviceCamera.reset(BACK, FRONT);
		CameraPage page = new CameraPage(new Intent(Intent.ACTION_MAIN));
		page.swipe(200, 200, 40, 300); // right
		// A swipe to the right moves the pager to page 0, the side bar; the camera is page 1.
		page.waitFor(() -> page.pager.getCurrentItem() == 0);
		ListView groups = (ListView) page.view(R.id.sidebar_list);
		page.waitFor(() -> groups.getChildCount() > 3);
		// Gives position 3 and id 3 for the fourth row, the same as a tap; the wait above makes
		// sure that row exists.
		groups.performItemClick(groups.getChildAt(3), 3, 3); // what the list does on a tap
		page.waitFor(() -> page.pager.getCurrentItem() == 1);
		CameraEffectManager effects = CameraEffectManager.getInstance();
		assertEquals(3, effects.getCurrentGroup());
		assertEquals(effects.getEffect(), shown(page).effect);
		// The indicator's private pageCount must match the number of effects in the picked group.
		assertEquals(effects.effectsCount(), (int) ReflectionHelpers.getField(page.view(R.id.indicator), "pageCount"));

		// The item click counts as the first visit. Each pass checks that the badge is still
		// shown, opens the side bar with the menu button and comes back, so after the third return
		// the badge and the new text must both be GONE.
		for (int visit = 2; visit <= 3; visit++) {
			assertEquals(View.VISIBLE, page.view(R.id.badge_new).getVisibility());
			page.click(R.id.material_menu_button);
			page.waitFor(() -> page.pager.getCurrentItem() == 0);
			page.click(R.id.material_menu_button);
			page.waitFor(() -> page.pager.getCurrentItem() == 1);
		}
		assertEquals(View.GONE, page.view(R.id.badge_new).getVisibility());
		assertEquals(View.GONE, page.view(R.id.new_text).getVisibility());
	}

	@Test
	public void blurAndVignetteToggle() throws Exception {
		DeviceCamera.reset(BACK, FRONT);
		CameraPage page = new CameraPage(new Intent(Intent.ACTION_MAIN));
		page.click(R.id.toggleBlur);
		assertTrue(page.view(R.id.toggleBlur).isSelected());
		// Blur sets sharpness to the camera blur decoration's id and vignette sets circle to 3.
		// Clicking both toggles a second time must put both values back to 0.
		assertEquals(Decorations.cameraBlurEffect.id, shown(page).sharpness);
		page.click(R.id.toggleVignette);
		assertEquals(3, shown(page).circle);
		page.click(R.id.toggleBlur);
		page.click(R.id.toggleVignette);
		assertFalse(page.view(R.id.toggleVignette).isSelected());
		assertEquals(0, shown(page).sharpness);
		assertEquals(0, shown(page).circle);
	}

	@Test
	public void galleryButtonOpensTheGalleryAndFreesTheCamera() throws Exception {
		DeviceCamera.reset(BACK, FRONT);
		CameraPage page = new CameraPage(new Intent(Intent.ACTION_MAIN));
		// This is the app's outer pager, found through the editor module's R; its page 1 is the
		// gallery.
		ViewPager main = page.activity.findViewById(mobi.fenririx.editork.R.id.content);
		page.click(R.id.openGallery);
		// Both conditions sit in one wait, because the switch of page and the release of the
		// camera can finish at different times.
		page.waitFor(() -> main.getCurrentItem() == 1 && CameraPage.camera().isReleased());
	}
}
