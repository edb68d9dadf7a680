/*
 * Async task that builds a LoadPictureFromUrlCallable from the url, the client and an optional sub
 * folder, and returns that callable's result from doTask. No scale parameters or precache flag are
 * ever set, so the picture is decoded at full size, after being downloaded if its cache file is
 * missing.
 */
package mobi.fenririx.mobile.ui.common;

import android.graphics.Bitmap;

import mobi.fenririx.common.async.CallbackAsyncTask;
import mobi.fenririx.common.http.HttpClient;

public class LoadPictureFromUrlTask extends CallbackAsyncTask<Bitmap> {
    private final LoadPictureFromUrlCallable callable;

    public LoadPictureFromUrlTask(final String url, final HttpClient httpClient) {
        callable = new LoadPictureFromUrlCallable(url, httpClient);
    }

    public LoadPictureFromUrlTask(final String url, final HttpClient httpClient, String subFolder) {
        callable = new LoadPictureFromUrlCallable(url, httpClient, subFolder);
    }

    @Override
    protected Bitmap doTask() throws Exception {
        return callable.call();
    }

}
