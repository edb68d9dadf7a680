/*
 * Produces a bitmap for a picture URL, using the file at photoFilePath as a download cache: the
 * network is used only when that file is missing, and decoding always reads from the file.
 */
package mobi.fenririx.mobile.vending;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.concurrent.Callable;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.FileResult;

class LoadPictureCallable implements Callable<Bitmap> {
    private final int height;
    private final int width;
    private final String pictureUrl;
    private final String photoFilePath;
    private final HttpClient client;

    public LoadPictureCallable(HttpClient client, String pictureUrl, String photoFilePath, int width, int height) {
        this.pictureUrl = pictureUrl;
        this.photoFilePath = photoFilePath;
        this.width = width;
        this.height = height;
        this.client = client;
    }

    @Override
    public Bitmap call() throws Exception {
        String url = pictureUrl;
        File file = new File(photoFilePath);
        if(!file.exists()){
            client.execute(url, new FileResult(file));
            if(!file.exists()){
                // If the first download left no file, one retry fetches the URL with every "_n."
                // replaced by "_s.".
                String tmpURL = url.replace("_n.", "_s.");
                client.execute(tmpURL, new FileResult(file));
            } 
        }
        Bitmap bitmap;
        // Both dimensions must be nonzero for the sized center-crop decode; otherwise the full
        // image is decoded.
        if(width != 0 && height != 0)
            bitmap = BitmapLoader.loadOptimizedForCenterCrop(photoFilePath, width, height, true);
        else
            bitmap = BitmapFactory.decodeFile(photoFilePath);
        // A missing or undecodable file ends in an exception rather than a null result.
        if(bitmap == null)
            throw new Exception("Failed to decode bitmap");

        return bitmap;
    }

}
