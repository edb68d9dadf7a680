package mobi.fenririx.mobile.vending.util;

/**
 * The store's listing of one SKU: its price (formatted, with currency), title and description.
 */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final String title;
    private final String description;

    /**
     * Inventory keys listings by sku, so a later listing for the same SKU replaces the earlier
     * one.
     */
    public SkuDetails(String sku, String price, String title, String description) {
        this.sku = sku;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
