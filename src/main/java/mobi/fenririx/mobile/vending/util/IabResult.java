package mobi.fenririx.mobile.vending.util;

/**
 * Outcome of a billing operation: a response code (0 is success; the store's codes are positive,
 * the helper's own are negative) and a message for the user.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    /**
     * Only the OK code counts as success; every other value, including the helper's own negative
     * codes, is a failure.
     */
    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return message + " (response: " + response + ")";
    }
}
