// Stand-in for the GCM client helper (com.google.android.gcm.GCMRegistrar), which no registry
// serves; its push service is retired and no push server is reachable from this build.
//
// It keeps the registration state in its own SharedPreferences file ("gcm_registrar"): the
// registration id (key "registration_id", "" when none) and whether that id was sent to the
// app's server (key "registered_on_server").
//
// register() does NOT make up a registration id. The app needs none for its jobs: the logins
// send "device_id" only when an id exists, and nothing here can deliver pushes to a made-up id.
// So register() only notes the request, the id stays "", and the app runs as on a device whose
// registration has not arrived yet. checkDevice() throws UnsupportedOperationException, the way
// a device without push support answers; the app swallows it and goes on.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;

public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";
    private static final String PREFS_NAME = "gcm_registrar";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_REGISTERED_ON_SERVER = "registered_on_server";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        throw new UnsupportedOperationException("No push service in this build");
    }

    public static void register(Context context, String... senderIds) {
        Log.d(TAG, "registration for " + Arrays.toString(senderIds)
                + " not sent: no push service in this build");
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_REGISTERED_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_REGISTERED_ON_SERVER, flag).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
