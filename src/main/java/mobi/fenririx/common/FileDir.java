package mobi.fenririx.common;

import android.content.Context;

/**
 * Static access to the app's cache and permanent directories, chosen by DirImpl. load must run
 * before cache() or permanent() return anything but null.
 */
public final class FileDir {

    /**
     * One instance for the whole process, so load and unload affect every caller of cache() and
     * permanent().
     */
    private static final DirImpl impl = new DirImpl();

    private FileDir() {
    }

    public static String cache() {
        return impl.cache();
    }

    public static String permanent() {
        return impl.permanent();
    }

    public static void load(Context context) {
        impl.load(context);
    }

    public static void unload(Context context) {
        impl.unload(context);
    }
}
