package mobi.fenririx.common;

import java.lang.ref.SoftReference;

/**
 * Keeps a lazily built value through a soft reference: get returns it while it lives, and builds
 * it again with init once memory pressure has dropped it.
 */
public abstract class SoftHolder<T> {

    /**
     * Null until the first get.
     */
    private SoftReference<T> reference;

    protected abstract T init(Object... data);

    /**
     * data reaches init only when a value has to be built; otherwise it is ignored.
     */
    public T get(Object... data) {
        T value = reference != null ? reference.get() : null;
        if (value == null) {
            value = init(data);
            // A null from init is not kept, so the next get calls init again.
            reference = new SoftReference<T>(value);
        }
        return value;
    }
}
