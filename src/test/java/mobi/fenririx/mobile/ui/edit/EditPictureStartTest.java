/*
 * Robolectric tests of each way the editor can be opened: from the gallery, from a camera shot,
 * from other apps by SEND, VIEW or crop, and by the two custom actions. Each successful start goes
 * through EditPictureFixture.start. assertPictureLoaded then reads the decoded frame by reflection
 * and checks that both halves of the fixture photo are there, and the test checks activityMode,
 * the card's origin and, for outside starts, its source. Two failure paths are covered: intents
 * that yield no card finish in onCreate, and a catalogue whose downloaded picture is gone shows a
 * message and starts a restore.
 */
package mobi.fenririx.mobile.ui.edit;

import static mobi.fenririx.mobile.ui.edit.EditPictureFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

import mobi.fenririx.Looping;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.DecorationsSyncService;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.auth.StateChanged;
import mobi.fenririx.mobile.model.card.CardsUtils;

/** The ways the program and other apps open the editor, each reaching a loaded picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPictureStartTest {

	@Before
	public void freshApp() throws ReflectiveOperationException {
		// Each test starts with fresh app singletons.
		AppSingletons.reset();
	}

	private static void assertPictureLoaded(EditPictureActivity a) {
		assertFalse(a.isFinishing());
		PictureRendererFrameProvider p = ReflectionHelpers.getField(a, "frameProvider");
		// A width above zero shows that a frame was decoded.
		assertTrue(p.getFrameWidth() > 0);
		// The decoded pixels (BGR order for GL) hold the red and the blue half of the photo.
		int[] px = p.getFrame().array();
		int w = p.getFrameWidth();
		int h = p.getFrameHeight();
		// Index of the first pixel of the middle row; for a 400 by 300 frame that is 150 * 400 =
		// 60000, and +5 and +w-5 lie five pixels in from the left and right edges.
		int mid = h / 2 * w;
		// The red left half reads as blue and the blue right half as red, because of the BGR
		// order.
		assertTrue(Color.blue(px[mid + 5]) > 200 && Color.red(px[mid + 5]) < 60);
		assertTrue(Color.red(px[mid + w - 5]) > 200 && Color.blue(px[mid + w - 5]) < 60);
	}

	@Test
	public void fromTheGalleryWithCardData() throws Exception {
		EditPictureActivity a = start(galleryIntent());
		assertPictureLoaded(a);
		assertEquals(EditPictureActivity.ActivityMode.DEFAULT, a.activityMode);
		assertEquals(2, card(a).origin);
	}

	@Test
	public void fromTheCameraShot() throws Exception {
		// Registers a front-facing camera under id 0, the camera id passed to fromCamera below.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		CardData card = CardsUtils.fromCamera(jpeg(), 0, false);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPictureActivity.class);
		intent.putExtra("card_data", card);
		intent.putExtra("internal_launch", true);
		intent.putExtra("origin", 1);
		EditPictureActivity a = start(intent);
		assertPictureLoaded(a);
		assertEquals(1, card(a).origin);
	}

	@Test
	public void fromOtherAppsBySendViewAndCrop() throws Exception {
		Uri uri = Uri.fromFile(photo());
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/jpeg");
		Intent crop = new Intent("com.android.camera.action.CROP").setDataAndType(uri, "image/jpeg");
		EditPictureActivity.ActivityMode[] modes = { EditPictureActivity.ActivityMode.SHARE,
				EditPictureActivity.ActivityMode.SHARE, EditPictureActivity.ActivityMode.CROP };
		Intent[] intents = { send, view, crop };
		for (int i = 0; i < intents.length; i++) {
			// The manifest routes each of them to the editor.
			Intent resolved = new Intent(intents[i]);
			assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(resolved, 0));
			intents[i].setClass(RuntimeEnvironment.getApplication(), EditPictureActivity.class);
			EditPictureActivity a = start(intents[i]);
			assertPictureLoaded(a);
			assertEquals(modes[i], a.activityMode);
			// All three outside starts give origin 8 and keep the given URI as the card's source.
			assertEquals(8, card(a).origin);
			assertEquals(uri, card(a).source);
		}
	}

	@Test
	public void customRenderAndGameActions() throws Exception {
		Intent render = galleryIntent().setAction(EditPictureActivity.ACTION_RENDER_AND_SAVE)
				.putExtra(EditPictureActivity.EXTRA_OUTPUT_URI, Uri.fromFile(new File("/tmp/x.jpg")));
		EditPictureActivity a = start(render);
		assertPictureLoaded(a);
		assertEquals(EditPictureActivity.ActivityMode.RENDER_AND_SAVE, a.activityMode);

		a = start(galleryIntent().setAction(EditPictureActivity.ACTION_SEND_TO_GAME_FEED));
		assertPictureLoaded(a);
		assertEquals(EditPictureActivity.ActivityMode.SEND_TO_GAME_FEED, a.activityMode);
	}

	@Test
	public void noPictureFinishes() throws Exception {
		// A VIEW on a file that is not there, and a SEND without a stream, have no card: the screen
		// closes in onCreate (Android then goes straight to onDestroy).
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File("/nonexistent.jpg")), "image/jpeg");
		view.setClass(RuntimeEnvironment.getApplication(), EditPictureActivity.class);
		// Only create() is run, since the activity finishes inside onCreate.
		ActivityController<EditPictureActivity> closed = Robolectric.buildActivity(EditPictureActivity.class, view).create();
		assertTrue(closed.get().isFinishing());
		// Once destroyed, the closed editor no longer hears a catalogue update or a login change.
		closed.destroy();
		// Both events are posted after destroy; the test only needs them to pass without error.
		new DecorationsSyncService.DecorationsUpdated().post();
		new StateChanged(true, false).post();
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
		send.setClass(RuntimeEnvironment.getApplication(), EditPictureActivity.class);
		assertTrue(Robolectric.buildActivity(EditPictureActivity.class, send).create().get().isFinishing());
	}

	@Test
	public void corruptedCatalogueStartsARestore() throws Exception {
		// After a first sync (version 1), a glow whose downloaded picture is missing.
		syncedCatalogue();
		// The glow's row stays while its PNG is deleted.
		new File(mobi.fenririx.mobile.decorations.CardDecoration.imagePath(GLOW, "image", 1)).delete();
		// commit() writes the preference synchronously, before the editor starts.
		RuntimeEnvironment.getApplication().getSharedPreferences(DecorationsSyncService.PREFERENCES_FILE_NAME, 0)
				.edit().putInt("version", 1).commit();
		final EditPictureActivity a = start(galleryIntent());
		Looping.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(a.getString(R.string.corrupted_effects),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		Intent restore;
		// Services of other kinds started earlier are skipped until the one whose MODE is restore.
		do {
			restore = shadowOf(a).getNextStartedService();
		} while (!"restore".equals(restore.getStringExtra("MODE")));
		assertEquals(DecorationsSyncService.class.getName(), restore.getComponent().getClassName());
	}
}
