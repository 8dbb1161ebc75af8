package no.calvadex.mobile.model.cache.data.products;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import no.calvadex.mobile.model.price.Price;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Prices of one product as read back from the product cache: zone-count fallback and the discount rule. */
@RunWith(RobolectricTestRunner.class)
public class ProductPriceRulesTest {

    private static ProductPrices prices(int productId) {
        MatrixCursor c = new MatrixCursor(new String[]{"product_id", "profile_text_id", "include_for_discount"});
        c.addRow(new Object[]{productId, 11, 1});
        c.moveToFirst();
        ProductPrices p = new ProductPrices(c);
        c.close();
        // 1 zone 30.00 (discount 24.00), 3 zones 50.00 with a "discount" that is not lower.
        p.prices.put(1, new PriceDef(3000, 2400));
        p.prices.put(3, new PriceDef(5000, 5000));
        return p;
    }

    @Test
    public void priceForZoneCountFallsBackToTheNearestLowerCount() {
        ProductPrices p = prices(7);
        assertEquals(new Price(3000, false), p.priceFor(1, false));
        assertEquals(new Price(2400, true), p.priceFor(1, true));
        assertEquals(new Price(3000, false), p.priceFor(2, false));
        assertEquals(new Price(5000, false), p.priceFor(3, true));
        assertEquals(new Price(5000, false), p.priceFor(6, false));
        assertEquals(Price.Companion.getDefault(), p.priceFor(0, false));
        assertEquals(-1, Price.Companion.getDefault().priceCent);
        // The bundle form keeps every price.
        assertEquals(new Price(2400, true), new ProductPrices(p.toBundle()).priceFor(2, true));
    }
}
