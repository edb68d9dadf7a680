// Stand-in for the device store's in-app billing service (IInAppBillingService, which a phone's store
// app serves over IPC), which this machine lacks. It is a stand-in, not a store: it takes no payment
// and never sells anything. Billing is supported; the SKU listings are only those the store was given
// with list() (as a developer enters them in the store's console); the account owns nothing, except a
// SKU that a test's own call to own() puts there; a buy request is refused as billing unavailable.
// Answers are Bundles with the store's keys: RESPONSE_CODE, DETAILS_LIST (JSON per SKU),
// INAPP_PURCHASE_ITEM_LIST (owned SKUs), INAPP_PURCHASE_DATA_LIST (JSON per owned SKU) and
// INAPP_DATA_SIGNATURE_LIST. It has no key of the app's maker and signs nothing: each signature is empty.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class IInAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static final IInAppBillingService SERVICE = new IInAppBillingService();

    private static final Map<String, String> listings = new LinkedHashMap<String, String>();
    private static final Set<String> owned = new LinkedHashSet<String>();

    private IInAppBillingService() {
    }

    /** The service as a bound connection to the store app hands it out. */
    public static IInAppBillingService bind(Context context) {
        return SERVICE;
    }

    /** The store's listing of one SKU, as its console is given it. */
    public static synchronized void list(String sku, String price, String title, String description) {
        try {
            JSONObject o = new JSONObject();
            o.put("productId", sku);
            o.put("type", "inapp");
            o.put("price", price);
            o.put("title", title);
            o.put("description", description);
            listings.put(sku, o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Only for a test's own call: the store's account owns this SKU. */
    public static synchronized void own(String sku) {
        owned.add(sku);
    }

    /** Forgets the listings and what is owned. */
    public static synchronized void reset() {
        listings.clear();
        owned.clear();
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                if (listings.containsKey(sku)) {
                    details.add(listings.get(sku));
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> purchases = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // The type and continuation token are ignored: every owned SKU comes back in one page,
        // with no INAPP_CONTINUATION_TOKEN.
        for (String sku : owned) {
            try {
                // The store's purchase JSON also carries orderId, purchaseTime and purchaseToken;
                // this one has only these three fields.
                purchases.add(new JSONObject().put("packageName", packageName).put("productId", sku)
                        .put("purchaseState", 0).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    /** No payment can be taken here: every buy request is refused. */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return answer;
    }
}
