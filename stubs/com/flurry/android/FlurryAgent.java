// Stand-in for the Flurry analytics SDK, which no registry serves. It sends nothing anywhere:
// events are only written to android.util.Log, and its own notes (init, sessions) only while
// setLogEnabled(true), so the app's analytics calls run without the vendor library.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled = true;
    private static boolean reportLocation = true;
    private static String apiKey;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setReportLocation(boolean report) {
        reportLocation = report;
    }

    public static void init(Context context, String key) {
        apiKey = key;
        log("init, location reporting " + (reportLocation ? "on" : "off"));
    }

    public static void onStartSession(Context context) {
        onStartSession(context, apiKey);
    }

    public static void onStartSession(Context context, String key) {
        log("session start: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        log("session end: " + context.getClass().getSimpleName());
    }

    public static void logEvent(String event) {
        Log.d(TAG, "event: " + event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.d(TAG, "event: " + event + " " + params);
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }
}
