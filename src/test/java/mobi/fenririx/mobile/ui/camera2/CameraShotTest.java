/*
 * Opens MainActivity on the camera page through CameraPage, with the DeviceCamera shadow in place
 * of the hardware camera, takes shots by tapping, by the timer or by showing a face, and checks
 * where each result goes. After a shot the pager moves to item 2, the share page, whose fragment
 * tagged share holds the shot's CardData and whose buttons and swipes hand the picture to other
 * apps, the gallery or the editor. Two cameras and two gallery pictures are set up before each
 * test. A screen opened by a capture intent instead returns the shot to its caller and finishes.
 */
package mobi.fenririx.mobile.ui.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import mobi.fenririx.Looping;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.model.card.CardsUtils;
import mobi.fenririx.mobile.ui.camera2.controller.CameraEvent;
import mobi.fenririx.mobile.ui.dialogs.SendImageIntentChooserDialog;
import mobi.fenririx.mobile.ui.dialogs.share.ShareApps;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.ui.gallery.GalleryPictures;

/** The camera page's shots: tap, share view and its actions, delayed shot, face shot, capture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraShotTest {

	@Before
	public void cameras() throws Exception {
		// A back and a front camera for every test.
		DeviceCamera.reset(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// The red picture is older than the blue one, so the gallery button can be checked for
		// showing the newer.
		GalleryPictures.put("old.jpg", 1_000_000_000_000L, Color.RED);
		GalleryPictures.put("new.jpg", 1_500_000_000_000L, Color.BLUE);
		GalleryPictures.startMediaProvider();
	}

	/**
	 * Opens the page in a fresh process state and taps the preview; the edit button becoming
	 * visible marks the share page, pager item 2.
	 */
	private CameraPage shoot() throws Exception {
		CameraPage page = new CameraPage(new Intent(Intent.ACTION_MAIN));
		page.tap();
		page.waitFor(() -> page.view(R.id.edit).getVisibility() == View.VISIBLE);
		assertEquals(2, page.pager.getCurrentItem());
		return page;
	}

	private static boolean isPicture(Uri uri) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
			// A null bitmap means the URI does not hold a decodable image.
			return BitmapFactory.decodeStream(in) != null;
		}
	}

	/** The device gallery's rows, newest first. */
	private static Cursor gallery() {
		// Sorted by _id descending, so the first row is the most recently inserted.
		return RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media._ID}, null, null, "_id DESC");
	}

	/** The picture the system share's app chooser would hand to the chosen app. */
	private static Uri chooserPicture(CameraPage page) throws InterruptedException {
		page.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SendImageIntentChooserDialog);
		// Reads the dialog's private sendIntent field by reflection.
		Intent send = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "sendIntent");
		return send.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	private ShareFragment share(CameraPage page) {
		// Null when no share fragment is attached.
		return (ShareFragment) page.activity.getSupportFragmentManager().findFragmentByTag("share");
	}

	@Test
	public void tapSavesTheFrameAndShowsTheShareView() throws Exception {
		CameraPage page = shoot();
		// The gallery button shows the newest picture of the device's gallery (blue, not red).
		ImageView gallery = (ImageView) page.view(R.id.openGallery);
		// The pixel at (4,4) must have blue above 200, the blue picture rather than the red one.
		page.waitFor(() -> gallery.getDrawable() instanceof BitmapDrawable
				&& Color.blue(((BitmapDrawable) gallery.getDrawable()).getBitmap().getPixel(4, 4)) > 200);
		ShareFragment share = share(page);
		assertNotNull(share);
		// The share view is a direct child of the pager.
		assertTrue(share.getView().getParent() == page.pager);
		// The shot went through the pager's share page with the card of the front camera's frame.
		CardData card = (CardData) share.getArguments().getSerializable("card");
		assertTrue(card.cameraPhoto && card.shotByFacingCamera);
		// More than 1000 bytes rules out an empty frame.
		assertTrue(card.binary.length > 1000);
	}

	@Test
	public void shareViewSaveWritesThePicture() throws Exception {
		CameraPage page = shoot();
		File folder = new File(CardsUtils.CARDS_FOLDER);
		// CARDS_FOLDER is fixed at first use, so earlier tests' pictures may be there too
		int before = folder.list() == null ? 0 : folder.list().length;
		page.click(R.id.share_save);
		// Exactly one file more than before the click.
		page.waitFor(() -> folder.list() != null && folder.list().length == before + 1);
		// Takes the file whose name sorts last, then waits until it has content, since the file
		// can appear before its bytes are written.
		File saved = Collections.max(Arrays.asList(folder.listFiles()), Comparator.comparing(File::getName));
		page.waitFor(() -> saved.length() > 0);
	}

	@Test
	public void shareButtonsHandThePictureToTheirApps() throws Exception {
		String[] apps = {"com.instagram.android", "com.whatsapp", "com.facebook.orca", "com.facebook.katana"};
		for (String app : apps) {
			// Each package gets an activity that accepts SEND of images and of plain text, so the
			// share buttons find a target.
			ShareApps.install(app, app + ".Share", "android.intent.action.SEND image/*", "android.intent.action.SEND text/plain");
		}
		CameraPage page = shoot();
		// The buttons pair by index with the first three packages; the fourth is reached through
		// share_facebook below.
		int[] buttons = {R.id.share_instagram, R.id.share_whatsapp, R.id.share_messenger};
		for (int i = 0; i < buttons.length; i++) {
			page.click(buttons[i]);
			Intent[] sent = new Intent[1];
			// The assignment inside the condition keeps the started intent once one appears.
			page.waitFor(() -> (sent[0] = shadowOf(page.activity).getNextStartedActivity()) != null);
			// The target may be named by an explicit component or only by a package; either must
			// match.
			assertEquals(apps[i], sent[0].getComponent() != null ? sent[0].getComponent().getPackageName() : sent[0].getPackage());
			// WhatsApp gets a link to the uploaded picture, the others the picture
			assertTrue(i == 1 ? sent[0].getStringExtra(Intent.EXTRA_TEXT).startsWith("http")
					: isPicture((Uri) sent[0].getParcelableExtra(Intent.EXTRA_STREAM)));
		}
		page.click(R.id.share_facebook); // through the Facebook SDK's share dialog
		// The started activity is the SDK's own activity rather than the app's share target.
		assertEquals("com.facebook.FacebookActivity", shadowOf(page.activity).getNextStartedActivity().getComponent().getClassName());
		page.click(R.id.share_dialog);
		// The share_dialog button opens the chooser with a decodable picture.
		assertTrue(isPicture(chooserPicture(page)));
	}

	@Test
	public void shareViewSwipeDownSavesAndUpShares() throws Exception {
		CameraPage page = shoot();
		int before = gallery().getCount();
		// A vertical swipe from y 100 to 350 at x 160; swipe takes its y values before its x
		// values.
		page.swipe(100, 350, 160, 160); // down: the render goes into the gallery
		page.waitFor(() -> gallery().getCount() == before + 1);
		Cursor newest = gallery();
		// The newest row is read before the upward swipe, to compare with what the chooser gets.
		newest.moveToFirst();
		page.swipe(350, 100, 160, 160); // up: the app chooser, with that picture
		// The chooser's stream is the content URI built from that row's _id.
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newest.getLong(0)), chooserPicture(page));
	}

	@Test
	public void backReturnsToThePreviewAndEditOpensTheEditor() throws Exception {
		CameraPage page = shoot();
		page.click(R.id.edit);
		Intent edit = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(EditPictureActivity.class.getName(), edit.getComponent().getClassName());
		// The editor gets the shot's card, whose source file is non-empty, with internal_launch
		// true and origin 1.
		CardData card = (CardData) edit.getSerializableExtra("card_data");
		assertTrue(new File(card.source.getPath()).length() > 0);
		assertTrue(edit.getBooleanExtra("internal_launch", false));
		assertEquals(1, edit.getIntExtra("origin", 0));

		page.click(R.id.back);
		// Back leaves the pager on item 1 with only two pages, and hides the edit button.
		page.waitFor(() -> page.pager.getCurrentItem() == 1 && page.pager.getAdapter().getCount() == 2);
		assertEquals(View.INVISIBLE, page.view(R.id.edit).getVisibility());
	}

	@Test
	public void delayedShotCountsDownThenShoots() throws Exception {
		CameraPage page = new CameraPage(new Intent(Intent.ACTION_MAIN));
		page.click(R.id.toggleDelay); // 2 s; face shot goes off
		assertFalse(page.view(R.id.toggleFaceDetector).isSelected());
		// the camera thread's word that detection stopped comes back before the user taps
		page.waitFor(() -> page.events.types.contains(CameraEvent.FACE_DETECTION_DISABLED));
		page.tap();
		TextView countdown = (TextView) page.view(R.id.contdownText);
		// The countdown shows 1 right after the tap, then 2, while the pager stays on the preview.
		assertEquals("1", countdown.getText().toString());
		page.waitFor(() -> "2".equals(countdown.getText().toString()));
		assertEquals(1, page.pager.getCurrentItem()); // no shot yet
		// Once the countdown ends, the shot moves the pager to the share page.
		page.waitFor(() -> page.pager.getCurrentItem() == 2);
	}

	@Test
	public void faceShotFillsTheRingThenShoots() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		// The gyroscope is added before the page opens, so the page can find it.
		shadowOf(sensors).addSensor(gyroscope);
		CameraPage page = new CameraPage(new Intent(Intent.ACTION_MAIN));
		assertEquals(View.VISIBLE, page.view(R.id.toggleFaceDetector).getVisibility());
		assertTrue(page.view(R.id.toggleFaceDetector).isSelected());
		// Detection has started once the camera shadow holds a face listener.
		Looping.idleUntil(() -> DeviceCamera.faceListener != null);
		Thread.sleep(60); // faces in the first 50 ms of detection are not counted
		DeviceCamera.seeFace(true);
		page.waitFor(() -> page.view(R.id.holoCircularProgressBar).getVisibility() == View.VISIBLE);
		// the face goes: the ring goes, and no shot comes
		DeviceCamera.seeFace(false);
		page.waitFor(() -> page.view(R.id.holoCircularProgressBar).getVisibility() == View.INVISIBLE);
		// Three seconds of main-loop time after the face left bring no shot: the pager stays on
		// item 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, page.pager.getCurrentItem());

		DeviceCamera.seeFace(true);
		// a shake 1.5 s into the 2 s countdown starts it over: the ring empties
		View ring = page.view(R.id.holoCircularProgressBar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Reads the ring's private progress field: above 0.4 after 1.5 s of the countdown.
		assertTrue((float) ReflectionHelpers.getField(ring, "progress") > 0.4f);
		// A gyroscope reading of {1, 0, 0} is the shake.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[] {1, 0, 0}).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Progress is back to exactly 0 just 100 ms after the shake.
		assertEquals(0f, (float) ReflectionHelpers.getField(ring, "progress"), 0f);
		// The restarted countdown runs out and the shot is taken.
		page.waitFor(() -> page.pager.getCurrentItem() == 2);
		// the shot with a face is smoothed after it is saved
		page.waitFor(() -> page.events.types.contains(-1));
		// The ring is hidden again once the shot is taken.
		assertEquals(View.INVISIBLE, page.view(R.id.holoCircularProgressBar).getVisibility());
	}

	@Test
	public void externalCaptureReturnsTheRenderedShot() throws Exception {
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "capture.jpg");
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		CameraPage page = new CameraPage(capture);
		// A screen opened by ACTION_IMAGE_CAPTURE hides the gallery button.
		assertEquals(View.INVISIBLE, page.view(R.id.openGallery).getVisibility());
		page.tap();
		page.waitFor(() -> page.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page.activity).getResultCode());
		// The shot was written to the caller's EXTRA_OUTPUT file and the result is RESULT_OK.
		assertTrue(out.length() > 0);
	}

	@Test
	public void finishedCaptureScreenTakesNoLaterShot() throws Exception {
		// Another app asks for a shot into its file; the shot goes back and the screen closes.
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "capture.jpg");
		CameraPage capture = new CameraPage(new Intent(CameraSegment.ACTION_JUST_MAKE_SHOT).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)));
		capture.tap();
		capture.waitFor(() -> capture.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture.activity).getResultCode());
		// Takes the finished capture screen through the rest of its lifecycle before the next one
		// opens.
		capture.controller.pause().stop().destroy();
		// Deleting the file lets the checks below tell whether anything writes it again.
		assertTrue(out.delete());

		// Opened again from the launcher in the same process: a shot there is not the old caller's.
		CameraPage page = new CameraPage(new Intent(Intent.ACTION_MAIN), false);
		page.tap();
		page.waitFor(() -> page.view(R.id.edit).getVisibility() == View.VISIBLE);
		// The shot did not go to the old caller's file, and the screen stays open.
		assertFalse(out.exists());
		assertFalse(page.activity.isFinishing());
	}
}
