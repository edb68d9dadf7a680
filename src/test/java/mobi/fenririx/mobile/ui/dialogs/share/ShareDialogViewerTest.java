/*
 * Tests of the share menu in GalleryDetailViewActivity. Each test puts JPEG files into the gallery
 * through GalleryPictures, starts the media provider, opens the viewer and picks a row in the
 * share dialog. Outcomes are checked by counting MediaStore image rows, by inspecting the started
 * intents, or by decoding the saved files. Singletons are reset before each test.
 */
package mobi.fenririx.mobile.ui.dialogs.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.ui.gallery.GalleryPictures;
import mobi.fenririx.mobile.ui.gallery.detail.GalleryDetailViewActivity;

/** The viewer's share menu hands on the existing picture, not a render. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareDialogViewerTest {

	@Before
	public void setUp() throws ReflectiveOperationException {
		AppSingletons.reset();
	}

	private static int pictures(GalleryDetailViewActivity a) {
		// Counts every row in the external images table, originals included.
		try (Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	/**
	 * Clicks Share, then the given row in the dialog that opens, and returns the newest dialog
	 * after that click, which can be a follow-up such as the app chooser.
	 */
	private static Dialog share(GalleryDetailViewActivity a, int row) {
		a.findViewById(R.id.share).performClick();
		ShadowDialog.getLatestDialog().findViewById(row).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void savesACopyAndSendsALinkToTheOriginal() throws Exception {
		// The arguments are a file name, a number and a solid ARGB colour; this picture is green.
		File file = GalleryPictures.put("IMG_1.jpg", 1000000L, 0xFF00FF00);
		GalleryPictures.startMediaProvider();
		Uri picture = GalleryPictures.uriOf(file);
		ShareApps.install("org.example.notes", "org.example.notes.Send", "android.intent.action.SEND text/plain");
		ShareApps.install("org.example.photos", "org.example.photos.Send", "android.intent.action.SEND image/*");
		Intent intent = new Intent().putExtra(GalleryDetailViewActivity.EXTRA_INITIAL_IMAGE_URI, picture);
		GalleryDetailViewActivity a = Robolectric.buildActivity(GalleryDetailViewActivity.class, intent).setup().get();

		share(a, R.id.text_gallery);
		// Saving to the gallery adds a copy, so the count goes from 1 to 2.
		assertEquals(2, pictures(a));

		Dialog chooser = share(a, R.id.text_sendlink);
		Intent upload = ShareDialogEditorTest.linkUpload(a);
		assertNotNull(upload);
		// The upload names the original picture's URI, which shows that the existing file is sent
		// rather than a new render.
		assertEquals(picture, upload.getParcelableExtra("photo_uri"));
		// The link goes to the apps that take text.
		ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		// Only the app that takes text/plain is offered; the one that takes only images is left
		// out.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("org.example.notes", ((ResolveInfo) list.getAdapter().getItem(0)).activityInfo.packageName);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals("org.example.notes/org.example.notes.Send", sent.getComponent().flattenToString());
		// The shared text is the share address ending in the link_id from the upload intent.
		assertEquals("http://share.example/i/" + upload.getStringExtra("link_id"), sent.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(chooser instanceof mobi.fenririx.mobile.ui.dialogs.SendImageIntentChooserDialog);
	}

	@Test
	public void saveOfAPictureGoneFromTheGalleryAddsNothing() throws Exception {
		GalleryPictures.put("IMG_1.jpg", 1000000L, 0xFF00FF00);
		GalleryPictures.startMediaProvider();
		// Id 999 is not in the provider, so the viewer's picture is missing.
		Uri gone = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(gone, "image/jpeg");
		GalleryDetailViewActivity a = Robolectric.buildActivity(GalleryDetailViewActivity.class, view).setup().get();
		share(a, R.id.text_gallery);
		assertEquals(1, pictures(a));
		// The failed save adds no row, and the viewer stays open.
		assertFalse(a.isFinishing());
	}

	private static int centre(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// Samples the centre pixel, which a JPEG round trip leaves close to the original solid
		// colour.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void twoSavesToTheGalleryKeepTwoPictures() throws Exception {
		File green = GalleryPictures.put("IMG_1.jpg", 1000000L, 0xFF00FF00);
		File red = GalleryPictures.put("IMG_2.jpg", 2000000L, 0xFFFF0000);
		GalleryPictures.startMediaProvider();
		// Each picture gets its own viewer and its own save.
		for (File picture : new File[] {green, red}) {
			Intent intent = new Intent().putExtra(GalleryDetailViewActivity.EXTRA_INITIAL_IMAGE_URI, GalleryPictures.uriOf(picture));
			share(Robolectric.buildActivity(GalleryDetailViewActivity.class, intent).setup().get(), R.id.text_gallery);
		}
		// Each copy has a file of its own, holding its own picture.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media.DATA}, MediaStore.Images.Media.DATA + " NOT LIKE '%/Camera/%'", null, "_id")) {
			// The query drops rows whose path has a /Camera/ segment and sorts by _id, so the
			// green copy comes first. Two rows show that the second save did not overwrite the
			// first.
			assertEquals(2, c.getCount());
			c.moveToFirst();
			int first = centre(c.getString(0));
			c.moveToNext();
			int second = centre(c.getString(0));
			// The thresholds leave room for JPEG error but still tell green from red.
			assertTrue(Color.green(first) > 200 && Color.red(first) < 60);
			assertTrue(Color.red(second) > 200 && Color.green(second) < 60);
		}
	}
}
