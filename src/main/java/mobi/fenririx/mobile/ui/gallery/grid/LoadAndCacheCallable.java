/*
 * Produces a preview bitmap for one content URI and keeps a JPEG copy on disk, so later calls can
 * decode the small file instead of the original image. call first works out a cache path from the
 * URI and the target size. If that file is missing, it decodes the image scaled for a center crop,
 * writes it at quality 95 and returns it. If the file exists, it decodes the file, unless
 * setJustPrecache was called, in which case it returns null. setScaleParameters must come before
 * call, because the size is part of the file name.
 */
package mobi.fenririx.mobile.ui.gallery.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.Bitmaps;
import mobi.fenririx.common.FileDir;

class LoadAndCacheCallable implements Callable<Bitmap>
{
    private int width;
    private int height;
    private final Context context;
    private final Uri uri;
    private String filePath;
    private boolean justPrecache;
    /**
     * justPrecache matters only when the cache file already exists. A missing file is always
     * decoded and written.
     */
    private boolean rough;

    public LoadAndCacheCallable(Context context, Uri uri)
    {
        this.uri = uri;
        // Only the application context is kept, so this callable does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public void setScaleParameters(int width, int height, boolean rough)
    {
        this.width = width;
        this.height = height;
        this.rough = rough;
    }

    public void setJustPrecache() {
        justPrecache = true;
    }

    public String getFilePath()
    {
        return filePath;
    }

    @Override public Bitmap call() throws Exception
    {
        Bitmap bitmap = null;
        // The path is recomputed and stored on every call, before anything can throw. getFilePath
        // returns null until the first call.
        filePath = generateCacheFileName(context, uri);
        File file = new File(filePath);
        if (!file.exists())
        {
            File dir = file.getParentFile();
            if (!dir.exists())
            {
                boolean ok = dir.mkdirs();
                if (!ok)
                {
                    throw new IOException("Failed to create folder " + dir);
                }
            }
            // The image is decoded from the URI at width by height through BitmapLoader. A null
            // result becomes an exception, so no empty file is written.
            bitmap = BitmapLoader.loadOptimizedForCenterCrop(context, uri, width, height, rough);
            if (bitmap == null)
            {
                throw new Exception("Failed to decode bitmap");
            }
            FileOutputStream fileOutputStream = null;
            try
            {
                fileOutputStream = new FileOutputStream(file);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bufferedOutputStream);
                bufferedOutputStream.flush();
            }
            catch (Exception e)
            {
                // Errors while writing are only printed. The decoded bitmap is still returned to
                // the caller.
                e.printStackTrace();
            }
            finally
            {
                if (fileOutputStream != null)
                {
                    try
                    {
                        fileOutputStream.close();
                    }
                    catch (Throwable t)
                    {
                        // ignore
                    }
                }
            }
        } else if (!justPrecache) {
            // Decoding the cached file holds Bitmaps.loadBitmapLock, which is shared with any
            // other code that locks on it.
            synchronized (Bitmaps.loadBitmapLock)
            {
                bitmap = BitmapFactory.decodeFile(filePath);
            }
            if (bitmap == null)
            {
                throw new Exception("Failed to decode bitmap");
            }
        }
        // The result is null only when the cache file existed and justPrecache was set.
        return bitmap;
    }

    private String generateCacheFileName(Context context, Uri uri)
    {
        String cacheDirPath = FileDir.cache() + "/default-pic-cache/gallery-previews";
        // For example, width 120 and height 120 give
        // ".../default-pic-cache/gallery-previews/img<hash>_120x120.jpg". Because the size is in
        // the name, each size is cached separately.
        return cacheDirPath + "/img" + uri.toString().hashCode() + "_" + width + "x" + height + ".jpg";
    }
}
