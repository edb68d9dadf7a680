package mobi.fenririx.common.ui;

import android.view.View;

/**
 * Keyed view tags; the key is an id resource (R.id.*).
 */
public final class ViewTags {

    private ViewTags() {
    }

    public static Object getTag(View view, int key) {
        return view.getTag(key);
    }

    public static void setTag(View view, int key, Object tag) {
        // key must be an id resource; View rejects other keys with IllegalArgumentException.
        view.setTag(key, tag);
    }
}
