package mobi.fenririx.common;

/**
 * Thrown by AssertDebug in debug mode. It is unchecked, so a failed assertion ends the current
 * call; AsyncTask reports one caught on a worker thread again on the UI thread.
 */
public class AssertionError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Within this package the simple name AssertionError means this class, not
     * java.lang.AssertionError.
     */
    public AssertionError(String message, Throwable cause) {
        super(message, cause);
    }
}
