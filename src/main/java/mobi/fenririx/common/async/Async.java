/*
 * Adapts a Callable into a CallbackAsyncTask whose background work is callable.call().
 */
package mobi.fenririx.common.async;

import java.util.concurrent.Callable;

public abstract class Async {

    public static <T> CallbackAsyncTask<T> taskFromCallable(final Callable<T> callable) {
        return new CallbackAsyncTask<T>() {
            @Override
            protected T doTask() throws Exception {
                return callable.call();
            }
        };
    }

}
