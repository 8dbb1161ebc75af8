package no.calvadex.mobile.model;

/**
 * A notification product group from the cached groups list (ProductGroupCache): the product types
 * it covers, the minutes-before-expiry choices offered and the defaults.
 */
public final class ProductGroup {
    public final String name;
    public final int[] productTypeIds;
    public final int[] minutes;
    public final int defaultMinutes;
    public final boolean defaultEnabled;

    public ProductGroup(String name, int[] productTypeIds, int[] minutes, int defaultMinutes, boolean defaultEnabled) {
        this.name = name;
        this.productTypeIds = productTypeIds;
        this.minutes = minutes;
        this.defaultMinutes = defaultMinutes;
        this.defaultEnabled = defaultEnabled;
    }
}
