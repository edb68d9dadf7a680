// Stand-in for the Fabric SDK (host of the crash reporting kit), which no registry serves. It
// reports nothing: with() only notes the kits it is given, so the app's start-up call runs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
        // Unlike Fabric, no kit starts.
        for (Object kit : kits) {
            Log.d("Fabric", "kit " + kit.getClass().getName() + " not started (stand-in)");
        }
    }
}
