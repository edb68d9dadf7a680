package mobi.fenririx.common;

/**
 * Checks that should hold. A failure throws AssertionError in debug mode; otherwise it is only
 * logged and the caller carries on. Debug mode is off until setDebugMode(true).
 */
public final class AssertDebug {

    /**
     * Shared by every caller in the process. While off, a failed check returns to its caller,
     * which then runs on with the unexpected value.
     */
    private static boolean debugMode = false;

    private AssertDebug() {
    }

    public static void setDebugMode(boolean debugMode) {
        AssertDebug.debugMode = debugMode;
    }

    public static void fail() {
        fail("Assertion failed", null);
    }

    public static void fail(String message) {
        fail(message, null);
    }

    public static void fail(Throwable cause) {
        fail("Assertion failed", cause);
    }

    public static void fail(String message, Throwable cause) {
        if (debugMode) {
            throw new AssertionError(message, cause);
        }
        // Reached only outside debug mode. Execution continues after the log, so callers must
        // tolerate the failed condition.
        Log.e(message);
        // With no cause, only the message is logged.
        if (cause != null) {
            Log.e(cause);
        }
    }

    public static void notNull(Object object) {
        if (object == null) {
            fail("Unexpected null");
        }
    }

    public static void isTrue(boolean condition) {
        if (!condition) {
            fail("Unexpected false");
        }
    }
}
