/*
 * Routes each posted message to the handlers registered for its exact runtime class, through one
 * lazily created instance that maps each message class to its own ConcreteDispatcher. register
 * creates that per-class dispatcher on first use, unRegister drops it once it reports no handlers,
 * and dispatch looks it up by the message's getClass().
 */
package mobi.fenririx.common.message;

import java.util.HashMap;

class Dispatcher {
    private static Dispatcher mSelf = null;

    /**
     * register only ever pairs a key Class<T> with a ConcreteDispatcher<T>, which is what makes
     * the unchecked casts below hold.
     */
    private final HashMap<Class<? extends Message>, ConcreteDispatcher<? extends Message>> mDispatchers = new HashMap<Class<? extends Message>, ConcreteDispatcher<? extends Message>>();

    private Dispatcher() {

    }

    @SuppressWarnings("unchecked")
    public static <T extends Message> void register(Class<T> aMessageClass, Handler<T> aObserver) {
        ConcreteDispatcher<T> dispatcher = (ConcreteDispatcher<T>) dispatchers().get(aMessageClass);
        if (dispatcher == null) {
            dispatcher = new ConcreteDispatcher<T>();
            dispatchers().put(aMessageClass, dispatcher);
        }
        dispatcher.register(aObserver);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Message> void unRegister(Class<T> aMessageClass, Handler<T> aObserver) {
        ConcreteDispatcher<T> dispatcher = (ConcreteDispatcher<T>) dispatchers().get(aMessageClass);
        if (dispatcher != null) {
            dispatcher.unRegister(aObserver);
            // Removing the emptied entry keeps unused classes out of the map; a later register for
            // that class simply creates a fresh dispatcher.
            if (!dispatcher.hasHandlers()) {
                dispatchers().remove(aMessageClass);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Message> void dispatch(T aMessage) {
        // Lookup uses the exact runtime class, so a handler registered for a superclass of the
        // message's class is not reached, and a message whose class has no entry is dropped
        // without error.
        Class<? extends Message> messageClass = aMessage.getClass();
        ConcreteDispatcher<T> dispatcher = (ConcreteDispatcher<T>) dispatchers().get(messageClass);
        if (dispatcher != null) {
            dispatcher.dispatch(aMessage);
        }
    }

    private static Dispatcher self() {
        if (mSelf == null) {
            mSelf = new Dispatcher();
        }
        return mSelf;
    }

    private static HashMap<Class<? extends Message>, ConcreteDispatcher<? extends Message>> dispatchers() {
        return self().mDispatchers;
    }
}
