package mobi.fenririx.common.message;

/**
 * Receives the posted messages of one exact class. The dispatcher holds handlers only weakly, so
 * a handler keeps receiving while its owner keeps it in a field.
 */
public abstract class Handler<T extends Message> {

    private final Class<T> messageClass;

    /**
     * Registers at once.
     */
    public Handler(Class<T> messageClass) {
        this(messageClass, true);
    }

    /**
     * With register false, nothing is received until register() is called.
     */
    public Handler(Class<T> messageClass, boolean register) {
        this.messageClass = messageClass;
        if (register) {
            // Registration happens before any subclass constructor body runs.
            register();
        }
    }

    /**
     * A repeated register adds nothing, because ConcreteDispatcher ignores a handler it already
     * holds.
     */
    public final void register() {
        Dispatcher.register(messageClass, this);
    }

    public final void unRegister() {
        Dispatcher.unRegister(messageClass, this);
    }

    protected abstract void handle(T message);
}
