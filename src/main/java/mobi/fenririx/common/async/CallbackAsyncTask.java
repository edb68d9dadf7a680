/*
 * Wraps a private AsyncTask, forwarding doTask and delivering the outcome to a Callback that is
 * held through a WeakReference. Because the reference is weak, the task does not keep the callback
 * alive, and if the callback is collected nothing is delivered.
 */
package mobi.fenririx.common.async;

import java.lang.ref.WeakReference;

public abstract class CallbackAsyncTask<Result> {

    protected abstract Result doTask() throws Exception;

    public interface Callback<Result> {

        void onFinish(CallbackAsyncTask<Result> worker, Result result, Throwable exception);

    }

    /**
     * Null until execute; after that it marks the task as started.
     */
    private WeakReference<Callback<Result>> callbackHolder;

    public CallbackAsyncTask() {
    }

    /**
     * Even a null callback is wrapped, so the holder becomes non-null and any second execute
     * throws.
     */
    public void execute(Callback<Result> callback) {
        if (callbackHolder != null) {
            throw new IllegalStateException();
        }
        callbackHolder=new WeakReference<Callback<Result>>(callback);
        worker.execute();
    }

    /**
     * Runs the work with no one notified of the result.
     */
    public void execute() {
        execute(null);
    }

    public final void abandon() {
        worker.abandon();
    }

    /**
     * Created with this object, so its Handler binds to the thread that constructs the
     * CallbackAsyncTask.
     */
    private final AsyncTask<Result> worker=new AsyncTask<Result>() {

        @Override
        protected Result doTask() throws Exception {
            return CallbackAsyncTask.this.doTask();
        }

        @Override
        protected void onFinish(Result result, Throwable exception) {
            if (callbackHolder!=null) {
                Callback<Result> callback=callbackHolder.get();
                if (callback!=null) {
                    callback.onFinish(CallbackAsyncTask.this, result, exception);
                }
            }
        }
    };

}
