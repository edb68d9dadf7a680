/*
 * Robolectric tests of what the editor's action button does in each start mode, and of leaving the
 * screen by back button, back key and swipe. Each test starts the editor through
 * EditPictureFixture.start and drives it with clicks or touch events. Where the action finishes
 * the screen, it waits with Looping.idleUntil before reading the result, the next activity or the
 * started service. The share test also reads the saved render from CardsUtils.CARDS_FOLDER and
 * checks its pixels against the fixture's frame colours and the frame's yellow caption colour.
 */
package mobi.fenririx.mobile.ui.edit;

import static mobi.fenririx.mobile.ui.edit.EditPictureFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import mobi.fenririx.Looping;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.editork.ui.main.MainActivity;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.model.card.post.PostCardService;
import mobi.fenririx.mobile.ui.gallery.GalleryPictures;

/** The action button in each mode, and leaving the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActionsTest {

	@Before
	public void setUp() throws ReflectiveOperationException {
		AppSingletons.reset();
		GalleryPictures.startMediaProvider();
	}

	/**
	 * Outputs go to the app's cache directory under the given name.
	 */
	private static File out(String name) {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
	}

	/**
	 * Matches when red, green and blue each differ by less than 40, with alpha ignored, so colours
	 * slightly shifted in the saved file still count; for example (230, 20, 250) matches magenta
	 * (255, 0, 255) with differences 25, 20 and 5.
	 */
	private static boolean near(int c, int expected) {
		return Math.abs(Color.red(c) - Color.red(expected)) < 40 && Math.abs(Color.green(c) - Color.green(expected)) < 40
				&& Math.abs(Color.blue(c) - Color.blue(expected)) < 40;
	}

	@Test
	public void shareDialogSavesTheRenderWithFrameAndCaption() throws Exception {
		// The catalogue supplies the Green frame picked below.
		syncedCatalogue();
		final EditPictureActivity a = start(galleryIntent());
		// Green is the frame whose strips are FRAME_TOP and FRAME_BOTTOM and whose caption style
		// is yellow.
		EditToolsTest.pickFrame(a, "Green");
		a.findViewById(R.id.toggleTextMode_button).performClick();
		CardData card = card(a);
		// Wide letters give the caption many pixels for the yellow count at the end.
		card.caption = "WWWWWWWW";
		// Only this render in the pictures folder.
		File[] old = new File(CardsUtils.CARDS_FOLDER).listFiles();
		// listFiles returns null when the folder does not exist yet, which the loop guard covers.
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		a.findViewById(R.id.action_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.text_gallery).performClick();
		// Saving ends with the editor finishing, so the next intent and the file are read only
		// after that.
		Looping.idleUntil(a::isFinishing);
		// Back to the gallery page of the main screen.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// getIntExtra falls back to 0, so 1 shows the extra was set.
		assertEquals(1, next.getIntExtra("page", 0));

		// The render, and its copy for the camera roll.
		File[] saved = new File(CardsUtils.CARDS_FOLDER).listFiles();
		assertTrue(saved.length > 0);
		Bitmap render = BitmapFactory.decodeFile(saved[0].getPath());
		assertNotNull(render);
		int w = render.getWidth();
		int h = render.getHeight();
		// Rows 2 and h - 3 sit just inside the top and bottom edges, where the frame's strips are
		// drawn.
		assertTrue(near(render.getPixel(w / 2, 2), FRAME_TOP));
		assertTrue(near(render.getPixel(w / 2, h - 3), FRAME_BOTTOM));
		// The caption is drawn in the frame's yellow.
		int yellow = 0;
		// Samples every second pixel both ways, a quarter of the picture; the photo is only red
		// and blue and the frame green and magenta, so near-yellow samples come from the caption.
		for (int y = 0; y < h; y += 2) {
			for (int x = 0; x < w; x += 2) {
				yellow += near(render.getPixel(x, y), Color.YELLOW) ? 1 : 0;
			}
		}
		assertTrue(yellow > 20);
	}

	@Test
	public void renderAndSaveWritesTheOutputUri() throws Exception {
		File target = out("render.jpg");
		// In RENDER_AND_SAVE mode the action button writes the render to EXTRA_OUTPUT_URI and the
		// editor finishes with RESULT_OK.
		Intent intent = galleryIntent().setAction(EditPictureActivity.ACTION_RENDER_AND_SAVE)
				.putExtra(EditPictureActivity.EXTRA_OUTPUT_URI, Uri.fromFile(target));
		final EditPictureActivity a = start(intent);
		a.findViewById(R.id.action_button).performClick();
		Looping.idleUntil(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertNotNull(BitmapFactory.decodeFile(target.getPath()));
	}

	@Test
	public void cropReturnsThroughCropHelper() throws Exception {
		File target = out("crop.jpg");
		// A crop request on the fixture photo with a MediaStore output; setClass makes it explicit
		// so it reaches the editor.
		Intent crop = new Intent("com.android.camera.action.CROP").setDataAndType(Uri.fromFile(photo()), "image/jpeg")
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(target));
		crop.setClass(RuntimeEnvironment.getApplication(), EditPictureActivity.class);
		final EditPictureActivity a = start(crop);
		a.findViewById(R.id.action_button).performClick();
		Looping.idleUntil(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The result intent's data is the output URI itself.
		assertEquals(Uri.fromFile(target), shadowOf(a).getResultIntent().getData());
		assertNotNull(BitmapFactory.decodeFile(target.getPath()));
	}

	@Test
	public void gameFeedPostsTheCard() throws Exception {
		EditPictureActivity a = start(galleryIntent().setAction(EditPictureActivity.ACTION_SEND_TO_GAME_FEED));
		a.findViewById(R.id.action_button).performClick();
		// Walks the started-service queue until the PostCardService entry, skipping services of
		// other classes started first.
		Intent post = shadowOf(a).getNextStartedService();
		while (!PostCardService.class.getName().equals(post.getComponent().getClassName())) {
			post = shadowOf(a).getNextStartedService();
		}
		assertEquals(PostCardService.class.getName(), post.getComponent().getClassName());
		// The default of -1 means a 0 here proves the action extra was set to 0.
		assertEquals(0, post.getIntExtra("action", -1));
		assertNotNull(post.getSerializableExtra("card"));
		assertNotNull(post.getSerializableExtra("params"));
		assertNotNull(post.getStringExtra("request_id"));
		// The editor is already finishing right after the click, with no idling.
		assertTrue(a.isFinishing());
	}

	@Test
	public void backAndRightSwipeCloseAskingFirstWhenChanged() throws Exception {
		EditPictureActivity a = start(galleryIntent());
		// Back with the strip open only closes the strip.
		a.findViewById(R.id.selectEffect_button).performClick();
		a.onBackPressed();
		assertFalse(a.isFinishing());
		assertEquals(mobi.fenririx.mobile.ui.edit.adapter.Mode.OFF, a.getMode());
		// A changed card asks first; "exit" closes.
		card(a).caption = "changed";
		a.findViewById(R.id.backButton).performClick();
		assertFalse(a.isFinishing());
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.editCard_confirmExit_dialog_message),
				((TextView) ask.findViewById(R.id.message)).getText().toString());
		// The positive button is the exit choice.
		ask.findViewById(R.id.positive_button).performClick();
		assertTrue(a.isFinishing());

		// An unchanged card closes on a right swipe.
		a = start(galleryIntent());
		// The four events share down time t; x runs 20, 150, 280, 300 while y drifts only 5
		// pixels, a rightward swipe of 280 pixels over 30 ms.
		long t = SystemClock.uptimeMillis();
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 302, 0));
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 280, 304, 0));
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 300, 305, 0));
		assertTrue(a.isFinishing());
	}
}
