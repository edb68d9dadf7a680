// Stand-in for the GCM client helper (com.google.android.gcm.GCMRegistrar), which no registry
// serves; its push service is retired and no push server is reachable from this build.
//
// It keeps the registration state in its own SharedPreferences file ("gcm_registrar"): the
// registration id (key "registration_id", "" when none) and whether that id was sent to the
// app's server (key "registered_on_server").
//
// register() stands in for the device's push service answering the registration request: it
// stores a newly generated random registration id (from a UUID), so getRegistrationId returns it
// from then on. No push server is contacted, and nothing is ever pushed to that id.
// checkDevice() throws UnsupportedOperationException, the way a device without push support
// answers; the app swallows it and goes on.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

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
        // The real service hands the id over later, through GCMBaseIntentService.onRegistered;
        // here it is stored at once and no callback runs.
        String regId = UUID.randomUUID().toString();
        prefs(context).edit().putString(KEY_REGISTRATION_ID, regId).apply();
        Log.d(TAG, "registered for " + Arrays.toString(senderIds) + " (stand-in id, no push server)");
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
