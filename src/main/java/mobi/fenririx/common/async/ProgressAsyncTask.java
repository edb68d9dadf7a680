package mobi.fenririx.common.async;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A CallbackAsyncTask that can also report progress while doTask runs. Progress and completion
 * both reach the Callback on the thread that created the task, in the order they were sent; the
 * Callback is held only weakly.
 */
public abstract class ProgressAsyncTask<Progress, Result> {

    protected abstract Result doTask() throws Exception;

    public interface Callback<Progress, Result> {

        void onProgress(ProgressAsyncTask<Progress, Result> task, Progress progress);

        void onFinish(ProgressAsyncTask<Progress, Result> task, Result result, Throwable exception);

    }

    private WeakReference<Callback<Progress, Result>> callbackHolder;

    /**
     * Binds to the creating thread's Looper, like the worker's own Handler.
     */
    private final Handler progressHandler = new Handler();

    /**
     * Written from doTask's thread. It is 0 until the first publish, so the first
     * publishProgressIfNeeded publishes for any realistic interval.
     */
    private volatile long lastProgressTime;

    public ProgressAsyncTask() {
    }

    /**
     * Single use, like CallbackAsyncTask.execute: a second call throws.
     */
    public void execute(Callback<Progress, Result> callback) {
        // A set callbackHolder marks the task as already used.
        if (callbackHolder != null) {
            throw new IllegalStateException();
        }
        // Held weakly: the caller must keep the Callback referenced, or it receives neither
        // progress nor completion.
        callbackHolder = new WeakReference<Callback<Progress, Result>>(callback);
        worker.execute();
    }

    /**
     * Called from doTask; delivers the progress to the Callback on the creating thread.
     */
    protected void publishProgress(final Progress progress) {
        // Stamped when the update is queued, not when the Callback runs.
        lastProgressTime = System.currentTimeMillis();
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the creating thread. If the Callback was collected, the progress is
                // dropped.
                Callback<Progress, Result> callback = callbackHolder.get();
                if (callback != null) {
                    callback.onProgress(ProgressAsyncTask.this, progress);
                }
            }
        });
    }

    /**
     * Publishes only if at least minIntervalMs has passed since the last published progress, so
     * frequent calls do not flood the Callback.
     */
    protected void publishProgressIfNeeded(long minIntervalMs, Progress progress) {
        // Example: with minIntervalMs 500, calls at 200 and 600 ms after a publish publish only at
        // 600.
        if (System.currentTimeMillis() - lastProgressTime >= minIntervalMs) {
            publishProgress(progress);
        }
    }

    private final AsyncTask<Result> worker = new AsyncTask<Result>() {

        @Override
        protected Result doTask() throws Exception {
            return ProgressAsyncTask.this.doTask();
        }

        @Override
        protected void onFinish(Result result, Throwable exception) {
            // If the Callback was collected, the result and any exception are dropped.
            Callback<Progress, Result> callback = callbackHolder.get();
            if (callback != null) {
                callback.onFinish(ProgressAsyncTask.this, result, exception);
            }
        }
    };

}
