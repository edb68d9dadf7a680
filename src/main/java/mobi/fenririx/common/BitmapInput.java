/*
 * Wraps an image source, either a URI or an in-memory byte array, and decodes it to a Bitmap with
 * caller-supplied BitmapFactory.Options. When bytes are set they take precedence over the URI.
 * decode picks a file, content-resolver or network stream from the URI scheme and retries with
 * coarser sampling on out-of-memory errors. exists checks availability without decoding.
 * getRotation reads the EXIF orientation, or the MediaStore orientation column, and returns
 * degrees, also storing the raw EXIF value in exifOrientation.
 */
package mobi.fenririx.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import mobi.fenririx.mobile.model.card.CardData;

public class BitmapInput {
	private Context context;
	private Uri uri;
	private byte[] binary;
	/**
	 * Raw EXIF orientation written by getRotation; it keeps its previous value, initially 0, when
	 * no path can be resolved.
	 */
	public int exifOrientation;

	/**
	 * Keeps no context; getRotation skips its MediaStore lookup when context is null.
	 */
	public BitmapInput(String uri) {
		context = null;
		this.uri = Uri.parse(uri);
	}

	public BitmapInput(Context context, Uri uri) {
		this.context = context.getApplicationContext();
		this.uri = uri;
	}

	/**
	 * Uses the card's bytes when present, otherwise its source URI, so only one of the two is set.
	 */
	public BitmapInput(Context context, CardData card) {
		this.context = context.getApplicationContext();
		if (card.binary != null) {
			this.binary = card.binary;
		} else {
			this.uri = card.source;
		}
	}

	public BitmapInput(byte[] binary) {
		this.binary = binary;
	}

	/**
	 * Reads the MediaStore DATA column from the first row for the URI; returns null when there is
	 * no cursor, no row, or any exception.
	 */
	public static String convertMediaUriToPath(Context context, Uri uri) {
		String path = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, proj, null, null, null);
			if ((null != cursor) && cursor.moveToFirst()) {
				final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				path = cursor.getString(column_index);

				cursor.close();
				return path;
			}
		} catch (Exception e) {
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return path;
	}

	private static Bitmap decodeFile(Uri uri, BitmapFactory.Options options) {
		final String path = uri.getPath();
		Exif exifData = Exif.helper();
		exifData.orientation(path);
		return Utils.decodeFile(path, options);
	}

	/**
	 * Each out-of-memory failure raises options.inSampleSize by one and retries after a collection
	 * and a 50 ms pause. Starting at 1, the attempts use sample sizes 1 through 6, and the sixth
	 * failure is rethrown with inSampleSize left at 7. The caller sees this change to options.
	 */
	public Bitmap decode(BitmapFactory.Options options) {
		// on out of memory, retry with a larger sample size, up to 6 attempts
		for (int tries = 0; true;) {
			try {
				final Bitmap result = decodeInternal(options);
				return result;
			} catch (final OutOfMemoryError e) {
				System.gc();
				try {
					Thread.sleep(50);
				} catch (final InterruptedException e1) {
				}
				Log.e(e.toString() + " " + options.inSampleSize);
				options.inSampleSize++;
				if (++tries == 6) {
					throw e;
				}
			}
		}
	}

	/**
	 * A URI without a scheme is treated as a file path; remote URLs are always reported missing,
	 * and any exception yields false.
	 */
	public boolean exists() {
		if (uri == null) {
			return false;
		}
		final String scheme = uri.getScheme();
		try {
			switch (scheme != null ? scheme : "file") {
			case "file":
				final String path = uri.getPath();
				final File file = new File(path);
				return file.exists();
			case "content":
				InputStream input = null;
				try {
					try {
						input = context.getContentResolver().openInputStream(uri);
						return true;
					} catch (final SecurityException e) {
						// When the provider refuses access, checks the file path recorded in
						// MediaStore instead.
						final String filename = fileNameFromContent();
						final File fileFromContent = new File(filename);
						return fileFromContent.exists();
					}
				} catch (final IOException e) {
					Log.e(e);
				} finally {
					Utils.closeSilently(input);
				}
				break;
			case "http":
			case "https":
			default:
				return false;
			}
		} catch (final Exception e) {
		}
		return false;
	}

	/**
	 * Bytes are decoded first; otherwise the URI scheme selects the reader, and an unknown scheme
	 * or a logged IOException returns null.
	 */
	private Bitmap decodeInternal(BitmapFactory.Options options) {
		Bitmap result = null;
		if (binary != null) {
			return decodeInternalBinary(options);
		}
		final String scheme = uri.getScheme();
		switch ((scheme != null) ? scheme : "file") {
		case "file":
			result = decodeFile(uri, options);
			break;
		case "content":
			InputStream input = null;
			try {
				try {
					input = context.getContentResolver().openInputStream(uri);
				} catch (final SecurityException e) {
					// Access denied by the provider, so the MediaStore file path is decoded
					// directly; break leaves the switch and the finally still runs with input
					// null.
					final Uri uri2 = Uri.fromFile(new File(fileNameFromContent()));
					result = decodeFile(uri2, options);
					break;
				}
				// In bounds-only mode the decoder fills options.outWidth and outHeight and null is
				// returned.
				if (options.inJustDecodeBounds) {
					BitmapFactory.decodeStream(input, null, options);
				} else {
					// buffered so that the decoder gets a stream supporting mark/reset
					result = BitmapFactory.decodeStream(new BufferedInputStream(input), null, options);
				}
			} catch (final IOException e) {
				Log.e(e);
			} finally {
				Utils.closeSilently(input);
			}
			break;
		case "http":
		case "https":
			InputStream is = null;
			try {
				final URL url = new URL(uri.toString());
				is = url.openStream();
				result = BitmapFactory.decodeStream(is, null, options);
			} catch (final IOException e) {
				Log.e(e);
			} finally {
				Utils.closeSilently(is);
			}
			break;
		}
		return result;
	}

	private Bitmap decodeInternalBinary(BitmapFactory.Options options) {
		Bitmap result = null;
		final ByteArrayInputStream bis = new ByteArrayInputStream(binary);
		try {
			// Both branches decode the stream, but only the full decode keeps the bitmap;
			// bounds-only returns null.
			if (options.inJustDecodeBounds) {
				BitmapFactory.decodeStream(bis, null, options);
			} else {
				result = BitmapFactory.decodeStream(bis, null, options);
			}
		} finally {
			Utils.closeSilently(bis);
		}
		return result;
	}

	private String fileNameFromContent() {
		// try to get a file name from content uri
		final String[] proj = { MediaStore.Images.Media.DATA };
		final Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
		final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		final String result = cursor.getString(column_index);
		Utils.closeSilently(cursor);
		return result;
	}

	/**
	 * Bytes are read for EXIF directly. A URI is first turned into a path: the MediaStore path for
	 * content, the path for file, and the whole string otherwise.
	 */
	public int getRotation() {
		String scheme = null;
		String authority = null;
		if (binary != null) {
			exifOrientation = Utils.tagOrientation(new ByteArrayInputStream(binary));
		} else {
			scheme = uri.getScheme();
			authority = uri.getAuthority();
			String path;
			if ("content".equalsIgnoreCase(scheme)) {
				path = convertMediaUriToPath(context, uri);
			} else if ("file".equalsIgnoreCase(scheme)) {
				path = uri.getPath();
			} else {
				path = uri.toString();
			}

			if (path != null) {
				exifOrientation = Exif.helper().orientation(path);
			}
		}

		// Mirrored orientations map to the rotation of their unmirrored counterpart, for example
		// ROTATE_90 and TRANSPOSE both give 90; anything else, including undefined, gives 0.
		int rotation = 0;
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
		case ExifInterface.ORIENTATION_TRANSPOSE:
			rotation = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			rotation = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
		case ExifInterface.ORIENTATION_TRANSVERSE:
			rotation = 270;
			break;
		default:
			rotation = 0;
		}
		
		if(exifOrientation == 0 && "content".equals(scheme) && "media".equals(authority) && context != null
				) {
			String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
			Cursor orientationCursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (orientationCursor != null) {
				final int imageOrientationColumnIndex = orientationCursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
				if (orientationCursor.moveToFirst()) {
					if (orientationCursor.isNull(imageOrientationColumnIndex)) {
						rotation = 0;
					} else {
						rotation = orientationCursor.getInt(imageOrientationColumnIndex);
					}
				}
				orientationCursor.close();
			}
		}
		
		return rotation;
	}
}
