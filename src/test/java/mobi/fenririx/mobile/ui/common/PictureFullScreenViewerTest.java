/*
 * Drives PictureFullScreenGenericActivity through Robolectric with two picture sources: a JPEG
 * written to the app cache directory, and a JPEG served by a local HttpServer. Each test checks
 * the shown bitmap by sampling one pixel's color. It then clicks the edit icon and reads the
 * CardData and origin extras of the EditPictureActivity intent that click starts. The URL test
 * holds the server's response on a latch, so it can observe the activity both before and after the
 * download ends. Native graphics mode is needed so that JPEG encoding and decoding produce real
 * pixels.
 */
package mobi.fenririx.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import mobi.fenririx.Looping;
import mobi.fenririx.editork.common.AppSingletons;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.model.card.CardData;
import mobi.fenririx.mobile.ui.dialogs.share.ShareDialog;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** PictureFullScreenGenericActivity: one picture from a file or a URL, with edit and share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureFullScreenViewerTest {

	@Before
	public void freshApp() throws ReflectiveOperationException {
		// App singletons are reset before each test, so state from an earlier test does not carry
		// over.
		AppSingletons.reset();
	}

	/**
	 * Encodes a 40 by 30 image filled with one ARGB color as a JPEG at quality 90. JPEG is lossy,
	 * so the tests compare color channels against thresholds rather than exact values.
	 */
	private static byte[] jpeg(int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static int shownPixel(PictureFullScreenGenericActivity activity) {
		ImageView image = (ImageView) activity.findViewById(R.id.imageView);
		// Samples pixel (3, 3) of the bitmap behind imageView. The cast requires the view to hold
		// a BitmapDrawable, so it throws if no picture has been set.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(3, 3);
	}

	@Test
	public void showsAFileThenEditsAndSharesIt() throws Exception {
		// Writes a green JPEG into the cache directory; its plain path, not a content Uri, is what
		// goes into the IMAGE_FILE_NAME extra.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(0xFF00FF00));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureFullScreenGenericActivity.class)
				.putExtra(PictureFullScreenGenericActivity.IMAGE_FILE_NAME, file.getPath())
				.putExtra(PictureFullScreenGenericActivity.EXTRA_SOURCE_SERVICE, 3)
				.putExtra(PictureFullScreenGenericActivity.EXTRA_SOURCE_SERVICE_SHARE_ID, "share-7");
		// setup() takes the activity through create, start and resume, and the file is asserted as
		// shown with no further idling.
		PictureFullScreenGenericActivity activity = Robolectric.buildActivity(PictureFullScreenGenericActivity.class, intent).setup().get();
		int pixel = shownPixel(activity);
		// Pure green survives encoding as roughly 255 green and near 0 red, so both thresholds
		// hold; the pixel's hex value is the failure message.
		assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.red(pixel) < 60);

		activity.findViewById(R.id.editIcon).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditPictureActivity.class.getName(), started.getComponent().getClassName());
		CardData card = (CardData) started.getSerializableExtra("card_data");
		// The editor receives the file path parsed as a Uri, and the source service and share id
		// extras reach CardData unchanged.
		assertEquals(Uri.parse(file.getPath()), card.source);
		assertEquals(3, card.sourceService);
		assertEquals("share-7", card.sourceServiceShareId);
		// No origin was given: the editor is told 10.
		assertEquals(10, started.getIntExtra("origin", -1));

		// Share opens a ShareDialog instead of starting an activity, so the check reads the latest
		// dialog.
		activity.findViewById(R.id.share_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ShareDialog);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void showsAPictureFetchedFromAUrl() throws Exception {
		byte[] body = jpeg(0xFFFF0000);
		// Binding to port 0 lets the system pick a free port, which is read back through
		// getAddress when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		CountDownLatch served = new CountDownLatch(1);
		server.createContext("/photos/p1.jpg", exchange -> {
			try {
				// The handler blocks on the latch, keeping the download pending so the loading
				// state can be checked. An interrupt is rethrown as IOException because that is
				// the only checked exception a handler may throw.
				served.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/photos/p1.jpg";
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureFullScreenGenericActivity.class)
					.putExtra(PictureFullScreenGenericActivity.IMAGE_URL, url)
					.putExtra(PictureFullScreenGenericActivity.EXTRA_IMAGE_ORIGIN, 4);
			PictureFullScreenGenericActivity activity = Robolectric.buildActivity(PictureFullScreenGenericActivity.class, intent).setup().get();
			View progress = activity.findViewById(R.id.progress);
			// Edit waits for the download.
			assertEquals(View.VISIBLE, progress.getVisibility());
			// A click before the download finishes starts nothing, which getNextStartedActivity
			// reports as null.
			activity.findViewById(R.id.editIcon).performClick();
			assertNull(shadowOf(activity).getNextStartedActivity());

			// Releasing the latch lets the handler respond; idleUntil then keeps looping until the
			// activity hides its progress view.
			served.countDown();
			Looping.idleUntil(() -> progress.getVisibility() == View.GONE);
			int pixel = shownPixel(activity);
			assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60);
			activity.findViewById(R.id.editIcon).performClick();
			Intent started = shadowOf(activity).getNextStartedActivity();
			CardData card = (CardData) started.getSerializableExtra("card_data");
			// The editor is given a local file whose length equals the served body's length.
			assertTrue(new File(card.source.getPath()).length() == body.length);
			// The value passed in EXTRA_IMAGE_ORIGIN, here 4, reaches the editor as its origin
			// extra.
			assertEquals(4, started.getIntExtra("origin", -1));
		} finally {
			// Counting down again releases a handler that is still blocked if an assertion failed
			// before the first countDown. A countDown on a latch already at zero does nothing, so
			// the normal path is unaffected.
			served.countDown();
			// stop(0) closes the server without waiting for open exchanges.
			server.stop(0);
		}
	}
}
