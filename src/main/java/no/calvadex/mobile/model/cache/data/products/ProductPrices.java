/*
 * Holds the price table for one product id as a SparseArray of PriceDef keyed by a duration or
 * zone count, plus the profile text id and discount flag. It is built from a cursor row with an
 * empty table, or from a Bundle produced by toBundle. priceFor resolves a count to a regular or
 * discounted Price by walking down to the nearest key that has an entry.
 */
package no.calvadex.mobile.model.cache.data.products;

import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.model.price.Price;

public class ProductPrices implements BundleSerializable {
    public static final String TAG = ProductPrices.class.getName();

    public final int productId;
    final int profileTextId;
    public final boolean  includeForDiscount;
    public final SparseArray<PriceDef> prices;

    public ProductPrices(Cursor cursor) {
        productId = cursor.getInt(cursor.getColumnIndex("product_id"));
        profileTextId = cursor.getInt(cursor.getColumnIndex("profile_text_id"));
        includeForDiscount = cursor.getInt(cursor.getColumnIndex("include_for_discount")) != 0;
        prices = new SparseArray<>();
    }

    public ProductPrices(Bundle bundle) {
        productId = bundle.getInt("1");
        profileTextId = bundle.getInt("2");
        includeForDiscount = bundle.getBoolean("3");
        {
            int n = bundle.getInt("4");
            prices = new SparseArray<>();
            for (int i = 0; i < n; ++i) {
                int priceId = bundle.getInt("5" + String.valueOf(i));
                PriceDef pd = bundle.<PriceDef>getParcelable(PriceDef.getClassName() + i);
                prices.put(priceId, pd);
            }
        }
    }

    /**
     * Example: with entries at keys 1 and 3, a request for 2 checks 2, then uses key 1; a request
     * of 0 or below, or below the lowest key, returns the default price. The discount is used only
     * when requested, present and strictly below the regular price, e.g. 4000 regular and 3200
     * discount gives Price(3200, true).
     */
    public final Price priceFor(int duration, boolean useDiscount) {
        // Falls back to the nearest lower key that has a price
        while (duration > 0) {
            PriceDef p = prices.get(duration);
            if (p == null)
                --duration;
            else {
                if (useDiscount && p.discountPriceCent != null && p.discountPriceCent < p.priceCent) {
                    return new Price(p.discountPriceCent, true);
                }

                // regular price
                return new Price(p.priceCent, false);
            }
        }

        return Price.Companion.getDefault();
    }

    @Override
    public final Bundle toBundle() {
        Bundle b = new Bundle();
        b.putInt("1", productId);
        b.putInt("2", profileTextId);
        b.putBoolean("3", includeForDiscount);

        // Layout read back by the Bundle constructor: the count under "4", each key under "5" plus
        // its index ("50", "51", ...) and each PriceDef under PriceDef.getClassName() plus the
        // same index.
        b.putInt("4", prices.size());
        for(int i = 0; i < prices.size(); ++i) {
            int letters = prices.keyAt(i);
            PriceDef pd = prices.get(letters);
            b.putInt("5" + String.valueOf(i), letters);
            b.putParcelable(PriceDef.getClassName() + i, pd);
        }
        return b;
    }
}
