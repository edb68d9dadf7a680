/*
 * Produces a bitmap for one image URI on a worker thread, backed by a JPEG file cache on disk.
 * call first builds a cache path from the URI string's hash, the configured width and height, and
 * an optional subfolder. On a miss it decodes through the subclass's getBitmap and writes the
 * result as JPEG at quality 95; on a hit it decodes the cached file instead. setScaleParameters
 * has to run before call, because width and height feed both the file name and the subclass
 * decode.
 */
package mobi.fenririx.mobile.ui.gallery.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import mobi.fenririx.common.FileDir;

public abstract class BaseLoadAndCacheCallable implements Callable<Bitmap> {
    /**
     * Null or empty puts files directly in the shared cache folder.
     */
    private final String subFolder;
    /**
     * Stays null until call runs; both getters return this same path.
     */
    private String filePath;
    protected final Context context;
    protected final Uri uri;
    protected int width;
    protected int height;
    /**
     * Only stored here for subclasses to use; the base class never reads it.
     */
    protected boolean rough;
    /**
     * Matters only on a cache hit; a miss still decodes and returns the bitmap.
     */
    private boolean justPrecache;
    
    public BaseLoadAndCacheCallable(Context context, Uri uri) {
        this(context, uri, null);
    }
    
    public BaseLoadAndCacheCallable(Context context, Uri uri, String subFolder) {
        this.uri = uri;
        // Keeps the application context so a queued callable holds no reference to an Activity.
        this.context = context.getApplicationContext();
        this.subFolder = subFolder;
    }
    
    /**
     * Without this call width and height stay 0, so the cache name ends in "_0x0.jpg".
     */
    public void setScaleParameters(int width, int height, boolean rough) {
        this.width = width;
        this.height = height;
        this.rough = rough;
    }
    
    public void setJustPrecache() {
        this.justPrecache = true;
    }
    
    public String getImageFileName() {
        return filePath;
    }

    public String getFilePath() {
        return filePath;
    }
    
    @Override
    public Bitmap call() throws Exception  {
        
        filePath = generateCacheFileName(context, uri, subFolder);
        
        File file = new File(filePath);
        Bitmap bitmap = null;
        
        // Cache miss: decode once, then store the result for later calls with the same URI and
        // size.
        if (file.exists() == false) {
            File parent = file.getParentFile();
            if (parent.exists() == false) {
                boolean success = parent.mkdirs();
                if (success == false) {
                    // A folder that cannot be created fails the whole call, before any decoding.
                    throw new IOException("Failed to create folder " + parent);
                }
            }
            bitmap = getBitmap();
            if (bitmap == null) {
                // A null decode counts as failure and nothing is written.
                throw new Exception("Failed to decode bitmap");
            }
            {
                FileOutputStream out = null;
                // A failed write is only logged; the decoded bitmap is still returned.
                try {
                    out = new FileOutputStream(file);
                    @SuppressWarnings("resource")
                    BufferedOutputStream bos = new BufferedOutputStream(out, 8 * 1024);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bos);
                    // The underlying stream is closed rather than the buffer, so the buffer must
                    // be flushed here or its last bytes would be lost.
                    bos.flush();
                    
                } catch (Exception e) {
                    e.printStackTrace();
                
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Throwable ignore) {}
                    }
                }
            }
        } else {
            // Precache hit: the file already exists, so decoding is skipped and null is returned.
            if (justPrecache == false) {
                bitmap = BitmapFactory.decodeFile(filePath);
                if (bitmap == null) {
                    throw new Exception("Failed to decode bitmap");
                }
            }
        }
        
        return bitmap;
    }

    /**
     * Example: URI hash 12345, size 1080x1920, subfolder "preview" gives
     * <cache>/bcam-default-pic-cache/preview/img12345_1080x1920.jpg; a negative hash gives
     * "img-12345_...".
     */
    private String generateCacheFileName(Context context, final Uri imageUri, String subFolder) {
        StringBuilder sb = new StringBuilder(100);
        sb.append(FileDir.cache()).append("/bcam-default-pic-cache/");
        if (TextUtils.isEmpty(subFolder) == false) {
            sb.append(subFolder).append("/");
        }
        sb.append("img")
                .append(imageUri.toString().hashCode())
                .append('_')
                .append(Integer.toString(width))
                .append('x')
                .append(Integer.toString(height))
                .append(".jpg");
        return sb.toString();
    }

    /**
     * Returning null makes call throw; implementations read uri, width, height and rough.
     */
    protected abstract Bitmap getBitmap() throws IOException;

}
