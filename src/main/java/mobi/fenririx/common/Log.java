/*
 * Static logging front end over android.util.Log under one shared tag, set by init or setLogTag.
 * The warning and throwable-taking debug methods are gated by debugMode, while the error methods
 * always log. It also forwards analytics events to FlurryAgent and measures the time elapsed
 * between logTimeStart and logTimeEnd.
 */
package mobi.fenririx.common;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Log {

	/**
	 * A single start time shared by all callers, so overlapping timed operations overwrite each
	 * other.
	 */
	private static long logTimeStart;
	private static String logTag;
	
	private static boolean debugMode = true;

	public static void setDebugMode(boolean debugMode) {
		Log.debugMode = debugMode;
	}

	public static void setLogTag(String logTag) {
		Log.logTag = logTag;
	}

	public static void init(String logtag) {
		Log.logTag = logtag;
	}

	public static void d(String message) {
		if (debugMode |true) {
			android.util.Log.d(logTag, message);
		}
	}

	public static void d(Throwable t) {
		if (debugMode) {
			// Debug-level exceptions are written at error level.
			android.util.Log.e(logTag, "Exception", t);
		}
	}

	public static void d(String message, Throwable e) {
		if (debugMode) {
			android.util.Log.e(logTag, message, e);
		}
	}

	public static void w(String message) {
		if (debugMode) {
			android.util.Log.w(logTag, message);
		}
	}

	public static void e(String message) {
		android.util.Log.e(logTag, message);
	}

	public static void e(Throwable exception) {
		android.util.Log.e(logTag, null, exception);
	}

	public static void e(String message, Exception e) {
		android.util.Log.e(logTag, message, e);
	}

	public static void toFlurry(String event, String... params) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		// params alternate key and value; an odd count makes params[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			paramsMap.put(params[i], params[i + 1]);
		}
		FlurryAgent.logEvent(event, paramsMap);
	}

	public static void logTimeStart() {
	    logTimeStart = System.currentTimeMillis();
    }

	public static void logTimeEnd(String operationName) {
		long execTime = System.currentTimeMillis() - logTimeStart;
		Log.d(operationName + " exec time: " + execTime + "ms");
		// Reset to 0, so a logTimeEnd without a new logTimeStart reports the time since the epoch.
		logTimeStart = 0;
    }
}
