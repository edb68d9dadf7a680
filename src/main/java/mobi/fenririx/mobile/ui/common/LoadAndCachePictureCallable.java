/*
 * Produces a bitmap for a URL through a local file: it downloads to the given path only when no
 * file exists there, then decodes that file. Which constructor was used decides whether decoding
 * is scaled for center crop within maxWidth and maxHeight or done at full size. Calling it
 * repeatedly with the same path reuses the stored file instead of fetching again.
 */
package mobi.fenririx.mobile.ui.common;

import android.graphics.Bitmap;

import java.io.File;
import java.util.concurrent.Callable;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.Utils;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.FileResult;

public class LoadAndCachePictureCallable implements Callable<Bitmap> {
    private final HttpClient httpClient;
    private final String url;
    private final String photoFilePath;
    private final int maxWidth;
    private final int maxHeight;
    private final boolean optimizePhoto;

    public LoadAndCachePictureCallable(final HttpClient httpClient, final String url, final String photoFilePath) {
        this.httpClient = httpClient;
        this.url = url;
        this.photoFilePath = photoFilePath;
        // Without bounds the sizes stay -1 and are never read, because optimizePhoto is false.
        maxWidth = -1;
        maxHeight = -1;
        optimizePhoto = false;
    }

    public LoadAndCachePictureCallable(final HttpClient httpClient, final String url, final String photoFilePath,
            final int maxWidth, final int maxHeight) {
        this.httpClient = httpClient;
        this.url = url;
        this.photoFilePath = photoFilePath;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        optimizePhoto = true;
    }

    @Override
    public Bitmap call() throws Exception {
        File photoFile = new File(photoFilePath);
        // An existing file at the path is reused without being compared against the url, so the
        // path alone decides whether a download happens.
        if (!photoFile.exists()) {
            httpClient.execute(url, new FileResult(photoFile));
        }
        Bitmap bitmap;
        if (optimizePhoto) {
            bitmap = BitmapLoader.loadOptimizedForCenterCrop(photoFilePath, maxWidth, maxHeight, true);
        } else {
            bitmap = Utils.decodeFile(photoFilePath);
        }
        // A failed decode becomes an exception, so callers get either a bitmap or an error, never
        // null.
        if (bitmap == null) throw new Exception("Failed to decode bitmap");
        return bitmap;
    }
}
