/*
 * Runs doTask() on a thread from DefaultExecutor, stores its result or exception, then posts an
 * empty message so that onFinish runs on the thread whose Looper the handler was bound to. Each
 * instance can be executed only once. abandon() suppresses delivery, removes the work if it has
 * not started, and otherwise stops the message from being sent once doTask returns.
 */
package mobi.fenririx.common.async;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.ThreadPoolExecutor;

import mobi.fenririx.common.AssertDebug;

@SuppressLint("HandlerLeak")
public abstract class AsyncTask<Result> {

    protected abstract Result doTask() throws Exception;
    /**
     * Receives the result, or the Throwable thrown by doTask; in that case result stays null.
     */
    protected abstract void onFinish(Result result, Throwable exception);

    private Result result;
    private Throwable exception;

    /**
     * Checked on the handler thread, so onFinish is skipped even if the message was already queued
     * before abandon().
     */
    private boolean abandoned;
    private boolean submitted;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the task, so
     * construction needs a thread with a Looper, usually the UI thread; otherwise the constructor
     * throws.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Reported even when the task has been abandoned.
            if (exception instanceof mobi.fenririx.common.AssertionError) {
                AssertDebug.fail("Assertion failed while executing async task", exception);
            }
            if (!abandoned) {
                onFinish(result, exception);
            }
        }
    };

    private class Cancellable implements Runnable {

        /**
         * Only checked after doTask returns, so work that has already started still runs to
         * completion.
         */
        private boolean isCanceled;

        @Override
        public void run() {
            try {
                result=doTask();
            }
            catch (Throwable e) {
                exception=e;
            }
            if (!isCanceled) {
                boolean success=handler.sendEmptyMessage(0);
                if (!success)
                    throw new IllegalStateException("Handler can't send message, probably sending not from GUI thread");
            }
        }

        public void cancel() {
            isCanceled=true;
        }
    }

    private final Cancellable runnable = new Cancellable();
    private ThreadPoolExecutor executor;

    public final void execute() {
        if (submitted) {
            throw new IllegalStateException();
        }
        submitted=true;
        executor=DefaultExecutor.get();
        executor.execute(runnable);
    }

    /**
     * executor.remove only succeeds while the runnable is still queued; once it is running,
     * cancel() is what stops the message.
     */
    public final void abandon() {
        abandoned=true;
        executor.remove(runnable);
        runnable.cancel();
    }

    protected final boolean isAbandoned() {
        return abandoned;
    }
}
