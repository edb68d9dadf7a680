package mobi.fenririx.mobile.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/**
 * Face smoothing for camera shots, looked up by name from GLHelper.smoothFace. The face's
 * rectangle is softened with a box blur blended over the original pixels; the whole picture comes
 * back as JPEG bytes, or null when the rectangle is empty.
 */
public final class RenderScriptHelper {

	/** Share of the blurred pixels in the result; the rest keeps the face's detail. */
	private static final float SMOOTHING = 0.6f;

	private RenderScriptHelper() {
	}

	public static byte[] smoothFace(Context context, Bitmap bitmap, Rect face) {
		Rect r = new Rect(face);
		// Rect.intersect clips r in place, which is why face was copied first. It returns false
		// when the face lies wholly outside the bitmap, and then there is nothing to smooth.
		if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
			return null;
		}
		// A mutable bitmap is changed in place, so the caller's bitmap gets the smoothed face. An
		// immutable one is copied so that setPixels can write.
		Bitmap out = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = r.width();
		int h = r.height();
		int[] pixels = new int[w * h];
		out.getPixels(pixels, 0, w, r.left, r.top, w, h);
		// The radius grows with the face's shorter side. For a 300x240 face it is 240 / 30 = 8;
		// any side below 90 gives the floor of 2.
		int radius = Math.max(2, Math.min(w, h) / 30);
		// A row pass followed by a column pass averages a (2 * radius + 1) square around each
		// pixel.
		int[] blurred = boxBlur(boxBlur(pixels, w, h, radius, true), w, h, radius, false);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = blend(blurred[i], pixels[i]);
		}
		out.setPixels(pixels, 0, w, r.left, r.top, w, h);

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		out.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		return jpeg.toByteArray();
	}

	/** Averages each pixel with its neighbours up to radius along rows or columns. */
	private static int[] boxBlur(int[] src, int w, int h, int radius, boolean rows) {
		int[] dst = new int[src.length];
		int lines = rows ? h : w;
		int length = rows ? w : h;
		for (int line = 0; line < lines; line++) {
			for (int i = 0; i < length; i++) {
				int from = Math.max(0, i - radius);
				int to = Math.min(length - 1, i + radius);
				int r = 0, g = 0, b = 0;
				for (int k = from; k <= to; k++) {
					int p = src[rows ? line * w + k : k * w + line];
					r += (p >> 16) & 0xFF;
					g += (p >> 8) & 0xFF;
					b += p & 0xFF;
				}
				// Near an edge the window holds fewer pixels, and dividing by n instead of the
				// full width keeps edges from darkening.
				int n = to - from + 1;
				int at = rows ? line * w + i : i * w + line;
				dst[at] = (src[at] & 0xFF000000) | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		return dst;
	}

	private static int blend(int smooth, int original) {
		int r = mix((smooth >> 16) & 0xFF, (original >> 16) & 0xFF);
		int g = mix((smooth >> 8) & 0xFF, (original >> 8) & 0xFF);
		int b = mix(smooth & 0xFF, original & 0xFF);
		return (original & 0xFF000000) | r << 16 | g << 8 | b;
	}

	private static int mix(int smooth, int original) {
		// With SMOOTHING 0.6, blurred 100 and original 200 give 0.6 * 100 + 0.4 * 200 = 140.
		return Math.round(SMOOTHING * smooth + (1 - SMOOTHING) * original);
	}
}
