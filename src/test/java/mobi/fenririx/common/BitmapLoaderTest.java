/*
 * Checks that BitmapLoader.createBitmapThumbnail turns a JPEG by its EXIF orientation and fits it
 * into the requested bounds without enlarging it. Each test writes a photo with a red left half
 * and a blue right half, so sampled pixels show which way the image ended up. Native graphics mode
 * lets Robolectric encode and decode real pixels.
 */
package mobi.fenririx.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderTest {
	/** A 400x200 JPEG, red on the left half and blue on the right, with the given EXIF orientation. */
	static File photo(String name, int orientation) throws IOException {
		// 400 by 200 pixels, split into halves at x = 200.
		Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		canvas.drawRect(0, 0, 200, 200, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(200, 0, 400, 200, paint);
		File file = new File(Files.createTempDirectory("photos").toFile(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// The orientation tag is added after compress and written back into the same file.
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file;
	}

	/**
	 * Loose thresholds allow for JPEG colour drift at quality 95 while still telling red from
	 * blue.
	 */
	private static boolean isRed(int color) {
		return Color.red(color) > 200 && Color.blue(color) < 60;
	}

	private static boolean isBlue(int color) {
		return Color.blue(color) > 200 && Color.red(color) < 60;
	}

	@Test
	public void thumbnailIsScaledDownAndTurnedByItsExifOrientation() throws IOException {
		File file = photo("rotated.jpg", ExifInterface.ORIENTATION_ROTATE_90);
		Bitmap thumb = BitmapLoader.createBitmapThumbnail(file.getAbsolutePath(), 100, 100, false);

		// 400x200 turned a quarter is 200x400, fitted into 100x100.
		assertEquals(50, thumb.getWidth());
		// Turned, the image is 200x400; the scale min(100/200, 100/400) = 0.25 gives 50x100.
		assertEquals(100, thumb.getHeight());
		// The left (red) half is on top after a clockwise quarter turn.
		assertTrue(isRed(thumb.getPixel(25, 10)));
		// The samples stay clear of the colour boundary at y = 50, where JPEG blurs the edge.
		assertTrue(isBlue(thumb.getPixel(25, 90)));
	}

	@Test
	public void uprightThumbnailKeepsItsSidesAndNeverGrows() throws IOException {
		File file = photo("upright.jpg", ExifInterface.ORIENTATION_NORMAL);
		Bitmap thumb = BitmapLoader.createBitmapThumbnail(file.getAbsolutePath(), 1000, 1000, false);
		// The 1000x1000 bounds are larger than the photo, so it stays at 400x200.
		assertEquals(400, thumb.getWidth());
		assertEquals(200, thumb.getHeight());
		assertTrue(isRed(thumb.getPixel(10, 100)));
		assertTrue(isBlue(thumb.getPixel(390, 100)));
	}
}
