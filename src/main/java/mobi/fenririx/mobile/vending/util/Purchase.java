package mobi.fenririx.mobile.vending.util;

/**
 * One bought item, as the store reports it. The SKU is the pack id in decimal.
 */
public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    /**
     * Inventory keys purchases by this value, so equal SKUs replace each other.
     */
    public String getSku() {
        return sku;
    }
}
