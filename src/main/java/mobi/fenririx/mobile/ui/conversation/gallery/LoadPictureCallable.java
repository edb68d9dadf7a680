/*
 * Produces one photo as a bitmap scaled to a suggested size, first downloading it to a local file
 * only when that file is missing. Later calls with the same file name skip the network and decode
 * the saved copy. Any exception from the download or the decode propagates out of call.
 */
package mobi.fenririx.mobile.ui.conversation.gallery;

import android.graphics.Bitmap;

import java.io.File;
import java.util.concurrent.Callable;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.FileResult;

class LoadPictureCallable implements Callable<Bitmap> {
    private final String imageUrl;
    private final String imageFileName;
    private final int suggestedWidth;
    private final int suggestedHeight;
    private HttpClient httpClient;

    public LoadPictureCallable(HttpClient httpClient, String imageUrl, String imageFileName,
            int suggestedWidth, int suggestedMaxHeight) {
        this.httpClient = httpClient;
        this.imageUrl = imageUrl;
        this.imageFileName = imageFileName;
        this.suggestedWidth = suggestedWidth;
        this.suggestedHeight = suggestedMaxHeight;
    }

    @Override
    public Bitmap call() throws Exception {
        File file = new File(imageFileName);
        // An existing file is reused as is, whatever its contents.
        if (!file.exists()) {
            httpClient.execute(imageUrl, new FileResult(file));
        }
        return BitmapLoader.createBitmapThumbnail(imageFileName, suggestedWidth, suggestedHeight, true);
    }
}
