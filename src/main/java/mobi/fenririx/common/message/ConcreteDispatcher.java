package mobi.fenririx.common.message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The handlers of one message class, in registration order. They are held weakly, because most
 * owners never unregister; collected ones are dropped as they are found.
 */
class ConcreteDispatcher<T extends Message> {

    /**
     * Cleared references may remain here until unRegister, hasHandlers or dispatch sweeps them
     * out.
     */
    private final ArrayList<WeakReference<Handler<T>>> handlers = new ArrayList<WeakReference<Handler<T>>>();

    /**
     * Registering a handler that is already registered changes nothing.
     */
    void register(Handler<T> handler) {
        for (WeakReference<Handler<T>> reference : handlers) {
            // Compares by identity. Cleared entries are skipped here but not removed.
            if (reference.get() == handler) {
                return;
            }
        }
        handlers.add(new WeakReference<Handler<T>>(handler));
    }

    void unRegister(Handler<T> handler) {
        Iterator<WeakReference<Handler<T>>> iterator = handlers.iterator();
        while (iterator.hasNext()) {
            Handler<T> registered = iterator.next().get();
            // Also sweeps out collected handlers while walking the list.
            if (registered == null || registered == handler) {
                iterator.remove();
            }
        }
    }

    /**
     * Sweeps first, so a dispatcher whose handlers were all collected reports false.
     */
    boolean hasHandlers() {
        Iterator<WeakReference<Handler<T>>> iterator = handlers.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove();
            }
        }
        return !handlers.isEmpty();
    }

    /**
     * Iterates over a copy, so a handler may register or unregister handlers while it runs.
     */
    void dispatch(T message) {
        ArrayList<WeakReference<Handler<T>>> copy = new ArrayList<WeakReference<Handler<T>>>(handlers);
        for (WeakReference<Handler<T>> reference : copy) {
            Handler<T> handler = reference.get();
            if (handler == null) {
                // WeakReference keeps identity equals, so only this cleared entry is removed.
                handlers.remove(reference);
            } else {
                // A handler added during this dispatch waits for the next one. A handler removed
                // during it still runs if it was in the copy.
                handler.handle(message);
            }
        }
    }
}
