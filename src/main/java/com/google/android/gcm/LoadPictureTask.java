/*
 * Wraps a supplied Callable as a CallbackAsyncTask whose doTask just returns the callable's bitmap
 * and lets any exception it throws propagate. The key is only stored, so callers can read it back
 * through getPictureId and tell which picture a result belongs to.
 */
package com.google.android.gcm;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;

import mobi.fenririx.common.async.CallbackAsyncTask;

class LoadPictureTask extends CallbackAsyncTask<Bitmap> {
    private final String key;
    private final Callable<Bitmap> loadPictureCallable;

    public LoadPictureTask(final String key, final Callable<Bitmap> loadPictureCallable) {
        this.key = key;
        this.loadPictureCallable = loadPictureCallable;
    }

    public String getPictureId() {
        return key;
    }

    @Override
    protected Bitmap doTask() throws Exception {
        return loadPictureCallable.call();
    }
}
