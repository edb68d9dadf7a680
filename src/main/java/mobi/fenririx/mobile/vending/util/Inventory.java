package mobi.fenririx.mobile.vending.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the store reported: the listings of the queried SKUs and the purchases owned. save keeps
 * the owned SKUs on the device, and has answers from that saved set, so nothing counts as bought
 * until a purchase was saved here.
 */
public class Inventory {
    private static final String PREFS_NAME = "vending.inventory";
    private static final String KEY_OWNED_SKUS = "owned_skus";

    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public Inventory() {
    }

    public static boolean has(Context context, String sku) {
        return savedSkus(context).contains(sku);
    }

    private static Set<String> savedSkus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With nothing saved yet this yields an empty set, so has() is false for every SKU until
        // save() has run once.
        return prefs.getStringSet(KEY_OWNED_SKUS, new HashSet<String>());
    }

    /**
     * True when the saved set already equals the purchases of this inventory.
     */
    public boolean was(Context context) {
        // A set comparison, so order does not matter; an inventory with no purchases matches when
        // nothing has been saved.
        return savedSkus(context).equals(purchaseMap.keySet());
    }

    public boolean hasAnyPurchase() {
        return !purchaseMap.isEmpty();
    }

    public void save(Context context) {
        // The key set is copied so that the stored value does not follow later addPurchase calls;
        // apply() writes in the background.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putStringSet(KEY_OWNED_SKUS, new HashSet<String>(purchaseMap.keySet()))
                .apply();
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public void addPurchase(Purchase purchase) {
        // Keyed by SKU, so a second purchase of the same SKU replaces the first.
        purchaseMap.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }
}
