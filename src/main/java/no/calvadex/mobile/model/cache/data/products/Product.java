/*
 * Holds one product definition, built either from a database cursor row plus an already-read
 * ProductOwner or from a Bundle produced by toBundle, and offers price lookup, repurchase timing,
 * validity windows and deactivation checks. Prices live in a SparseArray of ProductPrices keyed by
 * product id; getPrice picks one, asks it for a per-zone price and scales it by the trip count.
 * The Bundle constructor and toBundle must agree on every numeric string key, including the owner
 * sub-bundle and the indexed price bundles. Deactivation checks compare a seconds-based timestamp,
 * with 0 meaning none, against the current Oslo time.
 */
package no.calvadex.mobile.model.cache.data.products;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.Calendar;

import no.calvadex.mobile.model.SpecifiedDateTimesValidForPurchase;
import no.calvadex.mobile.model.ValidMinutesPerZoneDef;
import no.calvadex.mobile.model.ValidPeriods;
import no.calvadex.mobile.model.price.Price;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.model.ticket2.ZoneType;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.i.datetime.OsloTimeKt;
import no.calvadex.mobile.i.datetime.RelativeTimeKt;

import org.json.JSONException;

public class Product {
    public static final String TAG = Product.class.getName();

    private final String name;
    public final String  productDesc;

    public final ProductOwner owner;
    public final ZoneType zoneType;
    public final int productTypeId;
    public final boolean purchasable;
    private final boolean allowPickupCode;
    private final boolean autoRenew;
    private final boolean changeStartDate;
    private final boolean cancelTicket;
    private final boolean quickPurchase;
    public final boolean sendReceipt;
    public final boolean allowChangeZones;
    public final boolean allowSetExpirationDate;
    public final int nrZonesValidAll;
    public final int maxDaysStartDate;
    private final int minAllowRepurchase;
    public final String validTicketDesc;
    public final String allZonesText;
    private final String confirmText;
    public final int minCountDiscount;

    private final ValidPeriods validPeriods;
    public final ValidMinutesPerZoneDef validMinutesPerZone;

    /**
     * Keyed by ProductPrices.productId, which is the key getPrice and getProductPrices use for
     * lookup.
     */
    public final SparseArray<ProductPrices> prices;
    
    /**
     * Seconds since the epoch; 0 means no deactivation is set, and both isDeactivated and
     * isDeactivationPending then return false.
     */
    private final Long deactivatedDate;

    /**
     * Reads every field from the cursor's current row; the owner is passed in because this
     * constructor never reads the row's owner id column, which readOwnerId reads instead.
     */
    public Product(Cursor cursor, ProductOwner owner) throws JSONException {
        name = cursor.getString(cursor.getColumnIndex("name"));
        productDesc = cursor.getString(cursor.getColumnIndex("product_desc"));
        this.owner = owner;

        ZoneType zoneType = ZoneType.Companion.fromJsonValue(cursor.getString(cursor.getColumnIndex("zone_type")));
        // An unrecognised zone_type value is logged and replaced by ZONE_TO_ZONE, so zoneType is
        // never null for a cursor-built product.
        if (zoneType == null) {
            Logger.logWarning(TAG, "Illegal zone type!");
            zoneType = ZoneType.ZONE_TO_ZONE;
        }
        this.zoneType = zoneType;

        productTypeId = cursor.getInt(cursor.getColumnIndex("pt_id"));
        // Integer flag columns map to true for any nonzero value, so 1 and -1 both read as true.
        purchasable = cursor.getInt(cursor.getColumnIndex("purchase")) != 0;
        allowPickupCode = cursor.getInt(cursor.getColumnIndex("allow_pickup_code")) != 0;
        autoRenew = cursor.getInt(cursor.getColumnIndex("auto_renew")) != 0;
        changeStartDate = cursor.getInt(cursor.getColumnIndex("change_start_date")) != 0;
        cancelTicket = cursor.getInt(cursor.getColumnIndex("cancel_ticket")) != 0;
        quickPurchase = cursor.getInt(cursor.getColumnIndex("quick_purchase")) != 0;
        sendReceipt = cursor.getInt(cursor.getColumnIndex("send_receipt")) != 0;
        allowChangeZones = cursor.getInt(cursor.getColumnIndex("allow_change_zones")) != 0;
        allowSetExpirationDate = cursor.getInt(cursor.getColumnIndex("allow_set_expiration_date")) != 0;
        nrZonesValidAll = cursor.getInt(cursor.getColumnIndex("nr_zones_valid_all"));
        maxDaysStartDate = cursor.getInt(cursor.getColumnIndex("max_days_start_date"));
        minAllowRepurchase = cursor.getInt(cursor.getColumnIndex("min_allow_repurchase"));
        validTicketDesc = cursor.getString(cursor.getColumnIndex("valid_ticket_desc"));
        allZonesText = cursor.getString(cursor.getColumnIndex("all_zones_text"));
        confirmText = cursor.getString(cursor.getColumnIndex("confirm_text"));
        minCountDiscount = cursor.getInt(cursor.getColumnIndex("min_count_discount"));
        validPeriods = ValidPeriods.Companion.fromJson(cursor.getString(cursor.getColumnIndex("valid_periods_for_purchase")));
        validMinutesPerZone = ValidMinutesPerZoneDef.Companion.parse(cursor.getString(cursor.getColumnIndex("valid_minutes_per_zone")));

        // Starts empty: until ProductPrices are put into this array, getPrice returns the default
        // price and getProductPrices returns null.
        prices = new SparseArray<>();
        deactivatedDate = cursor.getLong(cursor.getColumnIndex("deactivated_date"));
    }

    /**
     * Restores a product from toBundle's output; a missing key yields 0, false or null (or ""
     * where a default is given), and zoneType comes from ZoneType.fromCode on the stored code
     * rather than from the JSON value.
     */
    public Product(Bundle bundle) {
        name = bundle.getString("1", "");
        productDesc = bundle.getString("2", "");
        owner = new ProductOwner(bundle.getBundle(ProductOwner.TAG));
        zoneType = ZoneType.Companion.fromCode(bundle.getInt("4"));
        productTypeId = bundle.getInt("5");
        purchasable = bundle.getBoolean("6");
        allowPickupCode = bundle.getBoolean("7");
        autoRenew = bundle.getBoolean("8");
        changeStartDate = bundle.getBoolean("9");
        cancelTicket = bundle.getBoolean("10");
        quickPurchase = bundle.getBoolean("11");
        sendReceipt = bundle.getBoolean("12");
        allowSetExpirationDate = bundle.getBoolean("25");
        allowChangeZones = bundle.getBoolean("24");
        nrZonesValidAll = bundle.getInt("13");
        maxDaysStartDate = bundle.getInt("15");
        minAllowRepurchase = bundle.getInt("16");
        validTicketDesc = bundle.getString("17");
        allZonesText = bundle.getString("18", "");
        confirmText = bundle.getString("20");
        minCountDiscount = bundle.getInt("21");
        validPeriods = ValidPeriods.Companion.fromJson(bundle.getString("22"));
        validMinutesPerZone = (ValidMinutesPerZoneDef) bundle.getParcelable("23");
        {
            // Key "19" holds the number of price bundles, stored under ProductPrices.TAG plus
            // index 0 to n-1; each is re-keyed by its own productId, so bundle order does not
            // decide the array key.
            int n = bundle.getInt("19");
            prices = new SparseArray<>();
            for (int i = 0; i < n; ++i) {
                ProductPrices pp = new ProductPrices(bundle.getBundle(ProductPrices.TAG + i));
                prices.put(pp.productId, pp);
            }
        }
        deactivatedDate = bundle.getLong("26");
    }


    /**
     * Reads product_owner_id from the current row; the constructor never reads that column and
     * takes the owner as an argument instead.
     */
    public static int readOwnerId(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("product_owner_id"));
    }

    /**
     * For owner id 109 only the product name is returned; any other owner gets its name appended
     * after a space, e.g. name "Day" with owner "North" gives "Day North".
     */
    public final String getDisplayName() {
        return (109 != owner.ownerId) ? (name + " " + owner.name) : name;
    }

    public final Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("1", name);
        b.putString("2", productDesc);
        // The owner is written field by field under keys "1" to "3", the same keys the
        // ProductOwner(Bundle) constructor reads.
        Bundle ownerBundle = new Bundle();
        ownerBundle.putInt("1", owner.ownerId);
        ownerBundle.putString("2", owner.name);
        ownerBundle.putString("3", owner.termsOfUse);
        b.putBundle(ProductOwner.TAG, ownerBundle);
        b.putInt("4", zoneType.code);
        b.putInt("5", productTypeId);
        b.putBoolean("6", purchasable);
        b.putBoolean("7", allowPickupCode);
        b.putBoolean("8", autoRenew);
        b.putBoolean("9", changeStartDate);
        b.putBoolean("10", cancelTicket);
        b.putBoolean("11", quickPurchase);
        b.putBoolean("12", sendReceipt);
        b.putBoolean("25", allowSetExpirationDate);
        b.putBoolean("24", allowChangeZones);
        b.putInt("13", nrZonesValidAll);
        b.putInt("15", maxDaysStartDate);
        b.putInt("16", minAllowRepurchase);
        b.putString("17", validTicketDesc);
        b.putString("18", allZonesText);
        b.putString("20", confirmText);
        b.putInt("21", minCountDiscount);
        // validPeriods is stored as JSON text and parsed again by ValidPeriods.fromJson in the
        // Bundle constructor.
        b.putString("22", validPeriods.toJson());
        b.putParcelable("23", validMinutesPerZone);

        b.putInt("19", prices.size());
        for (int i = 0, n = prices.size(); i < n; ++i) {
            ProductPrices pp = prices.valueAt(i);
            b.putBundle(ProductPrices.TAG + i, pp.toBundle());
        }

        b.putLong("26", deactivatedDate);

        return b;
    }

    /**
     * Products are equal when their productTypeId matches; name, owner, flags and prices are
     * ignored, and hashCode returns the same id to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Product)) return false;

        Product that = (Product) o;

        return productTypeId == that.productTypeId;
    }

    @Override
    public int hashCode() {
        return productTypeId;
    }

    /**
     * Looks up the ProductPrices for the given key, lets it resolve the unit price for noZones
     * with the discount rule, then multiplies the cents by maxTripsBought while keeping the
     * discount flag. Example: a discounted unit of 3500 cents with 3 trips gives Price(10500,
     * true). A missing key logs a warning and returns the default price unscaled.
     */
    public final Price getPrice(int productTypeId, int noZones, int maxTripsBought, boolean useDiscount) {
        ProductPrices prices = this.prices.get(productTypeId);
        if (prices == null) {
            Logger.logWarning(TAG, "Prices for product " + productTypeId + " not found");
            return Price.Companion.getDefault();
        }

        Price p = prices.priceFor(noZones, useDiscount);

        // Multiply the unit price by the requested count
        return new Price(p.priceCent * maxTripsBought, p.isDiscounted);
    }

    public final ProductPrices getProductPrices(int prodTypeId) {
        return prices.get(prodTypeId);
    }

    /**
     * Converts minutes to milliseconds in int arithmetic, e.g. 15 minutes gives 900000; values
     * above 35791 minutes exceed the int range and wrap.
     */
    public final int getMinRepurchaseMillis() {
        return (minAllowRepurchase * 60 * 1000);
    }

    public static Calendar getCurrentCalendar() {
        return Calendar.getInstance();
    }

    /**
     * Returns the current time in the default time zone moved forward by maxDaysStartDate days; 0
     * gives now and a negative value moves backward.
     */
    public final Calendar getExpirationDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, maxDaysStartDate);
        return cal;
    }

    /**
     * An empty confirm text is returned as null, so callers only need a null check; a null or
     * non-empty text is returned unchanged.
     */
    public final String getConfirmText() {
        return (confirmText == null || confirmText.length() != 0) ? confirmText : null;
    }

    /**
     * Builds the purchase validity for an explicit window from start to end using this product's
     * valid periods.
     */
    public final SpecifiedDateTimesValidForPurchase createValidityBetween(Calendar start, Calendar end) {
        return new SpecifiedDateTimesValidForPurchase(validPeriods, start, end);
    }

    /** The ticket view's name for createValidityUntil. */
    public final SpecifiedDateTimesValidForPurchase getValidDateTimes(TicketWrapper ticket) {
        return createValidityUntil(ticket);
    }

    /**
     * The window starts at the current time and ends at the ticket's max date.
     */
    public final SpecifiedDateTimesValidForPurchase createValidityUntil(TicketWrapper ticket) {
        return new SpecifiedDateTimesValidForPurchase(validPeriods, getCurrentCalendar(), ticket.getMaxDate());
    }

    /**
     * True only once the current Oslo time is strictly after the deactivation instant; at or
     * before that instant it is false.
     */
    public final boolean isDeactivated() {
        if (deactivatedDate == 0) return false;
        // deactivatedDate is in seconds, atMillisInOslo takes milliseconds
        return OsloTimeKt.nowInOslo().isAfter(OsloTimeKt.atMillisInOslo(deactivatedDate * 1000));
    }

    /**
     * True while the deactivation instant still lies strictly ahead of the current Oslo time, so
     * for a set date at most one of this and isDeactivated is true.
     */
    public final boolean isDeactivationPending() {
        if (deactivatedDate == 0) return false;

        return OsloTimeKt.atMillisInOslo(deactivatedDate * 1000).isAfter(OsloTimeKt.nowInOslo());
    }

    /**
     * Formats the deactivation instant as relative time; unlike the two checks above it does not
     * treat 0 specially, so for an unset date it formats the instant at millisecond 0.
     */
    public final String getDeactivationText(Context context) {
        return RelativeTimeKt.formatTime(OsloTimeKt.atMillisInOslo(deactivatedDate * 1000), context, false);
    }

}
