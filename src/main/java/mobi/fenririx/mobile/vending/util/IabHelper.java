package mobi.fenririx.mobile.vending.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import mobi.fenririx.common.Log;

/**
 * In-app billing helper: sets up the connection to the device's store, queries what is owned and
 * runs purchases. Listeners are called on the UI thread.
 *
 * This build carries no interface to a store's billing service, so setup always reports the
 * billing service as unavailable: nothing is queried and nothing is ever bought through it.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public static final int IABHELPER_NOT_SET_UP = -1011;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * True once setup has succeeded.
     */
    public boolean mSetupDone;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device.");
        post(new Runnable() {
            @Override
            public void run() {
                logDebug("Setup finished: " + result);
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final IabResult result = notSetUpResult("queryInventory");
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onQueryInventoryFinished(result, null);
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener) {
        final IabResult result = notSetUpResult("launchPurchaseFlow");
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabPurchaseFinished(result, null);
                }
            }
        });
    }

    /**
     * Returns true when the result belongs to a purchase flow started here; no flow is ever
     * started, so every result is left to the caller.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        logDebug("Disposing.");
        disposed = true;
        mSetupDone = false;
        handler.removeCallbacksAndMessages(null);
    }

    private IabResult notSetUpResult(String operation) {
        logDebug(operation + " refused: billing is not set up.");
        return new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up, can't " + operation + ".");
    }

    private void post(Runnable runnable) {
        if (!disposed) {
            handler.post(runnable);
        }
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d("IabHelper: " + message);
        }
    }
}
