/*
 * Base for messages that may be posted from the main thread only: post throws
 * IllegalStateException on any other thread, then hands the message to the dispatcher for its
 * runtime class.
 */
package mobi.fenririx.common.message;

import android.os.Looper;

public abstract class Message {
    private static boolean isRunningOnMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public final void post() {
        if (!isRunningOnMainThread()) {
            throw new IllegalStateException("Called on wrong thread");
        }

        Dispatcher.dispatch(this);
    }
}
