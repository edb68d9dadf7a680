/*
 * Static helpers for the GL preview: direct native-order float buffers, in-place red/blue
 * swapping, periodic FPS logging and face-rectangle mapping. A camera face rectangle in
 * -1000..1000 space is normalized to 0..1 and un-rotated by mapFace(Rect, ...). smoothFace scales
 * such a rectangle to pixels with mapFace(RectF, ...), trims it and hands the bitmap to a
 * smoothing method reached by reflection.
 */
package mobi.fenririx.mobile.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.Log;
import mobi.fenririx.mobile.model.card.CardsUtils;

public final class GLHelper {
    
    /**
     * Off by default, which makes countFPS() a no-op.
     */
    private static boolean countFPS = false;
    private static long start;
    private static int frames;
    
    /**
     * Uses 4 bytes per float in native order and resets the position to 0 so readers start at the
     * first value; 3 floats take 12 bytes.
     */
    public static Buffer toBuffer(float[] arr) {
        return ((Buffer)
                ByteBuffer.allocateDirect(arr.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(
                        arr)).position(0);
    }

    /**
     * Allocates room for capacity floats and leaves the buffer unfilled.
     */
    public static FloatBuffer toFloatBuffer(int capacity) {
        return ByteBuffer.allocateDirect(capacity * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Swaps the low and third bytes of each int and keeps the other two: 0x11223344 becomes
     * 0x11443322.
     */
    public static void bgrToRgb(int[] pixel2d) {
        for (int i = 0; i < pixel2d.length; i++) {
            int b = pixel2d[i] & 0x00ff0000;
            int r = pixel2d[i] & 0x000000ff;
            pixel2d[i] = (pixel2d[i] & 0xff00ff00) | (b >> 16) | (r << 16);
        }
    }

	/**
	 * The first call starts the clock, and once 5000 ms have passed the rate is logged and frames
	 * resets, which restarts the clock on that same call; 150 frames over 5000 ms logs 30.
	 */
	public static void countFPS() {
    	if (countFPS) {
        	if (frames > 0) {
                long dTime = System.currentTimeMillis() - start;
        		if (dTime >= 5000) {
        			float fps = 1000f * frames / dTime;
        			Log.e("FPS: " + fps);
        			frames = 0;
        		}
        	}
        	if (frames == 0) {
        		start = System.currentTimeMillis();
        	}
        	frames++;
    	}
	}

    /**
     * Scales the normalized rectangle in place, so the caller's RectF is changed, then truncates
     * each edge to an int.
     */
    public static Rect mapFace(RectF rfRect, int imageWidth, int imageHeight) {
    	rfRect.left = rfRect.left * imageWidth;
    	rfRect.right = rfRect.right * imageWidth;
    	rfRect.top = rfRect.top * imageHeight;
    	rfRect.bottom = rfRect.bottom * imageHeight;
        return new Rect((int)rfRect.left, (int)rfRect.top, (int)rfRect.right, (int)rfRect.bottom);
    }
    
    /**
     * Maps -1000..1000 to 0..1: -1000 gives 0, 0 gives 0.5 and 1000 gives 1.
     */
    private static RectF faceToRectF(Rect r) {
        RectF rfRect = new RectF();
        rfRect.left = (r.left + 1000f) / 2000f;
        rfRect.right = (r.right + 1000f) / 2000f;
        rfRect.top = (r.top + 1000f) / 2000f;
        rfRect.bottom = (r.bottom + 1000f) / 2000f;
        return rfRect;
    }

    /**
     * Returns 0 when the tag cannot be read.
     */
    private static int exifOrientation(ExifIFD0Directory exifIfd0) {
        int orientation = 0;
        try {
            orientation = exifIfd0.getInt(ExifIFD0Directory.TAG_ORIENTATION);
        } catch (MetadataException e) {
            // Ignore
        }
        return orientation;
    }
    
    /**
     * Returns null if either argument is null.
     */
    public static RectF mapFace(Rect r, FrameProvider frameProvider, boolean isFrontCamera) {
        RectF rfRect = null;
        if (r != null && frameProvider != null) {
            rfRect = faceToRectF(r);
            Matrix orientationMatrix = CardsUtils.orientationToMatrix(frameProvider.getOrientation(), 0.5f, 0.5f);
            
            Matrix inverseOrientationMatrix = new Matrix();
            orientationMatrix.invert(inverseOrientationMatrix);
            
            Matrix inverseMatrix = new Matrix();
            inverseMatrix.set(frameProvider.getMatrix());
            
            inverseMatrix.postConcat(inverseOrientationMatrix);
            inverseMatrix.preConcat(orientationMatrix);
            // Undoes the provider's orientation, rotating about the center (0.5, 0.5).
            inverseOrientationMatrix.mapRect(rfRect);
            
            float width = rfRect.right - rfRect.left;
            float center = rfRect.top + (rfRect.bottom - rfRect.top) / 2;
            // Height is forced to 4:3 of the width about the vertical center: width 0.3 gives
            // height 0.4.
            float height = 1.3333f * width;
            
            rfRect.top = center - height / 2;
            rfRect.bottom = center + height / 2;

            // Mirrors horizontally: left 0.2 and right 0.5 become left 0.5 and right 0.8.
            if (isFrontCamera) {
                float tmp = 1 - rfRect.left;
                rfRect.left = 1 - rfRect.right;
                rfRect.right = tmp;
            }
        }
        return rfRect;
    }
    
    public static byte[] smoothFace(Context context, byte[] buffer, RectF faceRect) {
        byte[] smoothed = null;
        // Any failure, including the helper class being absent, is logged and yields null.
        try {
            Bitmap b = BitmapLoader.createPrerotated(buffer);
            Rect r = mapFace(faceRect, b.getWidth(), b.getHeight());
            // Keeps the rectangle at least 12 pixels inside every image edge.
            r.left = Math.max(r.left, 12);
            r.right = Math.min(r.right, b.getWidth() - 12);
            r.top = Math.max(r.top, 12);
            r.bottom = Math.min(r.bottom, b.getHeight() - 12);
            
            Class<?> renderScriptHelperClass = Class.forName("mobi.fenririx.mobile.common.RenderScriptHelper");
            Method method = renderScriptHelperClass.getMethod("smoothFace", new Class<?>[] { Context.class, Bitmap.class,
                    Rect.class });
            smoothed = (byte[])method.invoke(null, new Object[] { context, b, r });
        } catch (Throwable e) {
            Log.e(e);
        }
        return smoothed;
    }
}
