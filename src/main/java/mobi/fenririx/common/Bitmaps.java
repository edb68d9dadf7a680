package mobi.fenririx.common;

/**
 * Shared bitmap helpers.
 */
public final class Bitmaps {

    /**
     * Held while decoding a large bitmap, so that only one such decode runs at a time.
     */
    public static final Object loadBitmapLock = new Object();

    /**
     * Holds only static members, so it is never instantiated.
     */
    private Bitmaps() {
    }
}
