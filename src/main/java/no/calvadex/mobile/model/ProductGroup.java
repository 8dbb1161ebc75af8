package no.calvadex.mobile.model;

/**
 * A notification product group from the cached groups list (ProductGroupCache): the product types
 * it covers (offerNumbers), the minutes-before-expiry choices offered and the defaults.
 */
public final class ProductGroup {
    public final String name;
    public final int[] offerNumbers;
    public final int[] minutes;
    public final int defaultNotificationMinutes;
    public final boolean defaultNotificationEnabled;

    public ProductGroup(String name, int[] offerNumbers, int[] minutes, int defaultNotificationMinutes, boolean defaultNotificationEnabled) {
        this.name = name;
        this.offerNumbers = offerNumbers;
        this.minutes = minutes;
        this.defaultNotificationMinutes = defaultNotificationMinutes;
        this.defaultNotificationEnabled = defaultNotificationEnabled;
    }
}
