/*
 * Downloads an image URL into a cache file, but only when that file does not already exist, then
 * decodes it. The cache path comes from PictureLoader for the url and optional sub folder. Setters
 * must run before call(): setScaleParameters chooses center-crop decoding, and setJustPrecache
 * makes call stop after the download and return null. Each decode runs while holding
 * Bitmaps.loadBitmapLock, so decodes guarded by that lock happen one at a time.
 */
package mobi.fenririx.mobile.ui.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.concurrent.Callable;

import mobi.fenririx.common.BitmapLoader;
import mobi.fenririx.common.Bitmaps;
import mobi.fenririx.common.http.HttpClient;
import mobi.fenririx.common.http.results.FileResult;

public class LoadPictureFromUrlCallable implements Callable<Bitmap> {
    private final String url, filePath;
    private final HttpClient httpClient;
    /**
     * Only 1 selects the center-crop path; any other value, including this default of 0, decodes
     * at full size.
     */
    private int scaleType = 0;
    private int width, height;
    private boolean rough, justPrecache;

    public LoadPictureFromUrlCallable(final String url, final HttpClient httpClient) {
        this.url = url;
        this.httpClient = httpClient;
        // The cache path comes from PictureLoader.generateCacheFileName for this url and is fixed
        // for the instance's lifetime.
        filePath = PictureLoader.generateCacheFileName(url);
    }

    public LoadPictureFromUrlCallable(final String url, final HttpClient httpClient, String subFolder) {
        this.url = url;
        this.httpClient = httpClient;
        filePath = PictureLoader.generateCacheFileName(url, subFolder);
    }

    public void setScaleParameters(final int scaleType, final int width, final int height, final boolean rough) {
        this.scaleType = scaleType;
        this.width = width;
        this.height = height;
        this.rough = rough;
    }

    public void setJustPrecache() {
        this.justPrecache = true;
    }

    /**
     * Returns the same path as getFilePath.
     */
    public String getImageFileName() {
        return filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public Bitmap call() throws Exception {
        File photoFile = new File(filePath);
        if (!photoFile.exists()) {
            httpClient.execute(url, new FileResult(photoFile));
        }
        Bitmap bitmap = null;
        // In precache mode nothing is decoded, and null is returned even when the download
        // succeeded.
        if (!justPrecache) {
            // scale type 1: center crop
            if (scaleType == 1) {
                // The width, height and rough flag are passed through as set by
                // setScaleParameters; they are still 0 and false if it was never called.
                synchronized (Bitmaps.loadBitmapLock) {
                    bitmap = BitmapLoader.loadOptimizedForCenterCrop(filePath, width, height, rough);
                }
            } else {
                synchronized (Bitmaps.loadBitmapLock) {
                    bitmap = BitmapFactory.decodeFile(filePath, null);
                }
            }
            // Reached only when decoding was attempted, so a decode failure raises an exception
            // instead of returning null.
            if (bitmap == null) throw new Exception("Failed to decode bitmap");
        }
        return bitmap;
    }
}
