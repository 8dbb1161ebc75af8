/*
 * Checks how ProductPrices picks a price for a zone count and whether a discount applies, then
 * checks that ProductCacheLoader stores an imported template in the database. The prices helper
 * builds a ProductPrices from a one-row cursor and fills its price map by hand. The first test
 * reads prices directly and after a Bundle round trip. The second test parses JSON on the worker
 * thread and reads the stored rows back with SQL.
 */
package no.calvadex.mobile.model.cache.data.products;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import no.calvadex.mobile.db.AppDatabase;
import no.calvadex.mobile.favorites.ServicesTestSupport;
import no.calvadex.mobile.model.cache.products.ProductCacheLoader;
import no.calvadex.mobile.model.price.Price;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Prices of one product as read back from the product cache: zone-count fallback and the discount rule. */
@RunWith(RobolectricTestRunner.class)
public class ProductPriceRulesTest {

    private static ProductPrices prices(int productId) {
        // Column names follow the product table; the constructor reads product id, profile text id
        // and the discount flag from the current row.
        MatrixCursor c = new MatrixCursor(new String[]{"product_id", "profile_text_id", "include_for_discount"});
        c.addRow(new Object[]{productId, 11, 1});
        // The cursor must sit on its row before the constructor reads it.
        c.moveToFirst();
        ProductPrices p = new ProductPrices(c);
        // priceFor still works after the cursor is closed, so the constructor keeps what it needs
        // from the row.
        c.close();
        // 1 zone 30.00 (discount 24.00), 3 zones 50.00 with a "discount" that is not lower.
        p.prices.put(1, new PriceDef(3000, 2400));
        // The discount equals the full price here, so a discount request for three zones gives the
        // full price unflagged.
        p.prices.put(3, new PriceDef(5000, 5000));
        return p;
    }

    @Test
    public void priceForZoneCountFallsBackToTheNearestLowerCount() {
        ProductPrices p = prices(7);
        // With a discount not requested, the full price comes back with the discount flag false.
        assertEquals(new Price(3000, false), p.priceFor(1, false));
        assertEquals(new Price(2400, true), p.priceFor(1, true));
        // No entry exists for two zones, so the nearest lower count, one zone, supplies 30.00.
        assertEquals(new Price(3000, false), p.priceFor(2, false));
        assertEquals(new Price(5000, false), p.priceFor(3, true));
        // Six zones falls back to the three-zone entry, the highest count at or below six.
        assertEquals(new Price(5000, false), p.priceFor(6, false));
        // Zero zones has no lower entry, so the result is the default Price.
        assertEquals(Price.Companion.getDefault(), p.priceFor(0, false));
        // The default's cent value of -1 marks that no price was found.
        assertEquals(-1, Price.Companion.getDefault().priceCent);
        // The bundle form keeps every price.
        assertEquals(new Price(2400, true), new ProductPrices(p.toBundle()).priceFor(2, true));
    }

    @Test
    public void importKeepsATemplateWithoutValidityRulesAndRoundsPricesToTheCent() throws Exception {
        Context context = ServicesTestSupport.freshApp();
        // The template has no validity rules, yet the expected row shows it is still stored.
        String json = "{\"ProductTemplates\":[{\"Name\":\"Single\",\"PtID\":31,\"Products\":[{\"PrID\":7,"
                + "\"Prices\":[{\"NrOfZones\":1,\"Price\":19.99,\"DiscountPrice\":9.95}]}]}]}";
        // Parsing and querying both run through onWorker, which returns the lambda's result to the
        // test.
        String stored = ServicesTestSupport.onWorker(() -> {
            new ProductCacheLoader(context).parseStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
            try (Cursor c = AppDatabase.getWritableDatabase(context).query(
                    "SELECT t.name, p.price_cent, p.discount_price_cent FROM product_templates t, prices p WHERE t.pt_id = ? AND p.product_id = ?",
                    new Object[] {31, 7})) {
                // A null result means the join found no row for template 31 and product 7.
                return c.moveToFirst() ? c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2) : null;
            }
        });
        // Prices arrive in kroner with decimals and are stored in whole cents: 19.99 becomes 1999
        // and 9.95 becomes 995; in double arithmetic 19.99 times 100 falls just short of 1999, so
        // the value is rounded, not truncated.
        assertEquals("Single 1999 995", stored);
    }
}
