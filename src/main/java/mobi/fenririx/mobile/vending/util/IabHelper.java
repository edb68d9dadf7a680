/*
 * Connects to the device's in-app billing service, reads which in-app items are owned and what the
 * store lists for them, and runs a purchase through the store's own screen. startSetup must
 * succeed first: it binds the service and sets mSetupDone, and queryInventoryAsync and
 * launchPurchaseFlow check that flag before using the service. The inventory query runs on its own
 * thread, and its listener call, like the other listener calls made through post, runs on the main
 * looper and is dropped once dispose has run. A purchase has two halves: launchPurchaseFlow stores
 * a request code and listener, and handleActivityResult consumes them when the matching result
 * arrives. Purchase data counts as owned only when its signature verifies against the app's public
 * key.
 */
package mobi.fenririx.mobile.vending.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import mobi.fenririx.common.Log;

/**
 * In-app billing helper: sets up the connection to the device's store, queries what is owned and
 * runs purchases. Listeners are called on the UI thread. The SKUs are in-app items; what is owned
 * is only what the store reports with a signature that verifies against the app's public key.
 */
public class IabHelper {
    /**
     * Store response codes; 0 is the value IabResult.isSuccess compares against.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own codes are negative, so they stay apart from the store's positive codes in
     * the same IabResult.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_NOT_SET_UP = -1011;

    /**
     * Sent with every service call; startSetup asks whether this version supports in-app items for
     * the package.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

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

    private final Context context;
    private final String base64PublicKey;
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread posts
     * them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by startSetup; null when binding fails and after dispose.
     */
    private IInAppBillingService service;
    private boolean debugLogging;
    /**
     * Once set, post drops every callback still to run.
     */
    private boolean disposed;
    /**
     * With purchaseListener, holds the one pending purchase; a second launch overwrites the first.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * The key is the store's public key for the app's purchases.
     */
    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept, so the helper holds no reference to whatever context
        // was passed in.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // A failed bind gives null, which is treated like the store answering billing unavailable
        // (3).
        service = IInAppBillingService.bind(context);
        int response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                : service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
        final IabResult result = response == BILLING_RESPONSE_RESULT_OK
                ? new IabResult(response, "Setup successful.")
                : new IabResult(response, "Billing service unavailable on device.");
        // Set before the listener is posted, so code running right after startSetup already sees
        // the outcome.
        mSetupDone = result.isSuccess();
        // The result is known at once, but the listener still runs later on the main thread.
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

    /**
     * Queries on a background thread what the store's account owns and, with querySkuDetails,
     * the listings of moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Not set up: the listener still gets a posted failure with a null inventory instead of an
        // exception.
        if (!mSetupDone) {
            final IabResult result = notSetUpResult("queryInventory");
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(result, null);
                }
            });
            return;
        }
        // Copied to a local so that dispose, which nulls the field, doesn't change the service the
        // running thread uses.
        final IInAppBillingService service = this.service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryInventory(service, inventory, querySkuDetails, moreSkus);
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response: " + e.getMessage());
                } catch (RuntimeException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                final IabResult finalResult = result;
                post(new Runnable() {
                    @Override
                    public void run() {
                        logDebug("Inventory query finished: " + finalResult);
                        // A partly filled inventory from a failed query is never handed out;
                        // failures get null.
                        listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
                    }
                });
            }
        }, "IabHelper.queryInventory").start();
    }

    private IabResult queryInventory(IInAppBillingService service, Inventory inventory, boolean querySkuDetails,
                                     List<String> moreSkus) throws JSONException {
        String packageName = context.getPackageName();
        Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
        int response = owned.getInt("RESPONSE_CODE");
        ArrayList<String> ownedSkus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // A missing list counts as a malformed answer: a failing store code is passed on,
        // otherwise the result is BAD_RESPONSE, e.g. code 0 with no signature list gives -1002.
        if (response != BILLING_RESPONSE_RESULT_OK || ownedSkus == null || purchases == null || signatures == null) {
            return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                    "Error refreshing inventory (querying owned items).");
        }
        for (int i = 0; i < purchases.size(); i++) {
            // The SKU is read before verification so a failure can be logged by name; purchase
            // data without productId throws and fails the whole query.
            String sku = new JSONObject(purchases.get(i)).getString("productId");
            // Signatures pair with purchases by index; a purchase without one is unverified and
            // skipped while the rest are still added.
            if (verifyPurchase(purchases.get(i), i < signatures.size() ? signatures.get(i) : null)) {
                inventory.addPurchase(new Purchase(sku));
            } else {
                Log.e("IabHelper: purchase signature verification failed for " + sku + ", not added to inventory.");
            }
        }
        if (querySkuDetails) {
            // Listings are asked for the owned SKUs plus moreSkus without duplicates: owned [a]
            // and moreSkus [a, b] query [a, b].
            ArrayList<String> skus = new ArrayList<String>(ownedSkus);
            if (moreSkus != null) {
                for (String sku : moreSkus) {
                    if (!skus.contains(sku)) {
                        skus.add(sku);
                    }
                }
            }
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
            response = details.getInt("RESPONSE_CODE");
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (response != BILLING_RESPONSE_RESULT_OK || list == null) {
                return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                        "Error refreshing inventory (querying prices of items).");
            }
            for (String json : list) {
                JSONObject o = new JSONObject(json);
                // Only productId is required; price, title and description fall back to empty
                // strings when absent.
                inventory.addSkuDetails(new SkuDetails(o.getString("productId"), o.optString("price"),
                        o.optString("title"), o.optString("description")));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Asks the store to sell the SKU. The store answers with its own purchase screen, whose result
     * comes back through handleActivityResult with requestCode, or refuses at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener) {
        IabResult failure;
        if (!mSetupDone) {
            failure = notSetUpResult("launchPurchaseFlow");
        } else {
            // The store's buy intent for this SKU, with an empty developer payload.
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buy.getInt("RESPONSE_CODE");
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            if (response == BILLING_RESPONSE_RESULT_OK && pendingIntent != null) {
                try {
                    // Stored before the store screen opens so handleActivityResult can match its
                    // result; cleared again if sending fails.
                    purchaseRequestCode = requestCode;
                    purchaseListener = listener;
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                            new Intent(), 0, 0, 0);
                    // On success the listener isn't called here; handleActivityResult calls it
                    // when the result comes back.
                    return;
                } catch (IntentSender.SendIntentException e) {
                    purchaseListener = null;
                    failure = new IabResult(IABHELPER_UNKNOWN_ERROR, "Failed to send intent.");
                }
            } else {
                // The store's refusal code goes to the listener as it is.
                failure = new IabResult(response, "Unable to buy item");
            }
        }
        final IabResult result = failure;
        logDebug("Purchase of " + sku + " failed: " + result);
        // Failures are posted, so the listener runs after launchPurchaseFlow has returned.
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    /**
     * Returns true when the result is the store's answer to the purchase flow started here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False lets the caller handle other activity results; it is also false when nothing is
        // pending, as after dispose or a handled result.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a repeated result isn't handled twice and the
        // listener may start a new purchase.
        purchaseListener = null;
        // A missing RESPONSE_CODE extra counts as OK; missing intent data counts as BAD_RESPONSE.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Cancellation is checked first and wins over any response code in the data.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            // For example, RESULT_OK with response 0 but no purchase data gives UNKNOWN_ERROR
            // (-1008).
            listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_UNKNOWN_ERROR,
                    "Problem purchasing item."), null);
        } else {
            try {
                Purchase purchase = new Purchase(new JSONObject(purchaseData).getString("productId"));
                if (verifyPurchase(purchaseData, signature)) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                } else {
                    Log.e("IabHelper: purchase signature verification failed for " + purchase.getSku() + ".");
                    // The unverified purchase is still passed along with the failing result, so
                    // callers must check the result before granting anything.
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                            "Signature verification failed for sku " + purchase.getSku()), purchase);
                }
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        // True even when the listener got a failure, because the result belonged to this flow.
        return true;
    }

    public void dispose() {
        logDebug("Disposing.");
        // The flag stops callbacks posted later, such as from an inventory thread still running;
        // removeCallbacksAndMessages drops those already queued.
        disposed = true;
        mSetupDone = false;
        service = null;
        purchaseListener = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * True when the signature is the store's SHA1withRSA signature of the purchase data, checked
     * against the app's public key (Base64 X.509). An unreadable key or signature refuses.
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        // An empty or missing signature is refused before the key is parsed.
        if (TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The public key is decoded from Base64 on every check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the purchase string exactly as received, encoded as UTF-8.
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("IabHelper: purchase signature can't be checked: " + e);
            return false;
        }
    }

    private IabResult notSetUpResult(String operation) {
        logDebug(operation + " refused: billing is not set up.");
        return new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up, can't " + operation + ".");
    }

    private void post(final Runnable runnable) {
        // The disposed check happens when the runnable runs on the main thread, not when it is
        // posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    runnable.run();
                }
            }
        });
    }

    private void logDebug(String message) {
        // Debug messages are logged only after enableDebugLogging(true).
        if (debugLogging) {
            Log.d("IabHelper: " + message);
        }
    }
}
