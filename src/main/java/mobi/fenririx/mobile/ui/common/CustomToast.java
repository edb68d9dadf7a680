package mobi.fenririx.mobile.ui.common;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's short message toast. Works from any context, a Service included.
 */
public final class CustomToast {

    private CustomToast() {
    }

    public static Toast create(Context context, int resId) {
        // Uses Toast.LENGTH_SHORT; the caller still has to call show().
        return Toast.makeText(context, resId, Toast.LENGTH_SHORT);
    }
}
