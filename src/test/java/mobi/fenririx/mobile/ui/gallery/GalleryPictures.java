package mobi.fenririx.mobile.ui.gallery;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * Test helper: puts real JPEG files in the shared storage's DCIM/Camera folder, dated as given, then
 * starts the media provider stand-in, which scans them into MediaStore rows as a device's scanner does.
 */
public final class GalleryPictures {
	private GalleryPictures() {
	}

	public static File put(String name, long modifiedMillis, int color) throws IOException {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		File file = new File(dir, name);
		// A 64 by 48 picture filled with one color, so any pixel read back shows that color.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Set after writing, because writing would otherwise stamp the current time on the file.
		file.setLastModified(modifiedMillis);
		return file;
	}

	public static void startMediaProvider() {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** The content URI of the row whose file is the given one, as the media store names it. */
	public static Uri uriOf(File file) {
		android.database.Cursor cursor = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=?", new String[] { file.getPath() }, null);
		// If no row matches the file, getLong throws and the test fails.
		cursor.moveToFirst();
		long id = cursor.getLong(0);
		cursor.close();
		// The result has the form EXTERNAL_CONTENT_URI/<id>, the form the pages return and pass
		// on.
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}
}
