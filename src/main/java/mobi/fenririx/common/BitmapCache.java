package mobi.fenririx.common;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of bitmaps sized in bytes: it holds up to 1/fraction of the app's memory class.
 */
public class BitmapCache<K> extends LruCache<K, Bitmap> {

    public BitmapCache(Context context, int fraction) {
        super(maxSize(context, fraction));
    }

    private static int maxSize(Context context, int fraction) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClassMb = activityManager.getMemoryClass();
        // Example: a 64 MB memory class with fraction 8 gives 8,388,608 bytes. A fraction of zero
        // throws ArithmeticException.
        return memoryClassMb * 1024 * 1024 / fraction;
    }

    @Override
    protected int sizeOf(K key, Bitmap value) {
        // Counting bytes makes maxSize a byte budget rather than an entry count.
        return value.getByteCount();
    }
}
