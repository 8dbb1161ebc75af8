/*
 * Builds one product from in-memory cursors and a profile cache parsed from JSON, wraps two of its
 * profiles as DistanceProfile, and feeds counts into a ProfileCounter. The counter merges repeated
 * adds of one profile, totals the passengers, writes one JSON entry per profile for the order, and
 * can be rebuilt from its bundle. toJson takes a product type id, and one that differs from the
 * template's is rejected.
 */
package no.calvadex.mobile.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.MatrixCursor;

import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.action.distance.DistanceProfile;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.ProfileCache;
import no.calvadex.mobile.model.cache.data.products.Product;
import no.calvadex.mobile.model.cache.data.products.ProductOwner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Counting passengers per profile for a purchase and writing them into the order. */
@RunWith(RobolectricTestRunner.class)
public class ProfileCounterTest {

    /**
     * Each cursor holds one row and is moved onto it before the Product and ProductOwner
     * constructors read its columns; owner 2 matches the ProductOwnerID in the profile JSON below.
     */
    private static Product template() throws Exception {
        MatrixCursor owner = new MatrixCursor(new String[]{"owner_id", "name", "terms_of_use"});
        owner.addRow(new Object[]{2, "Transit", ""});
        owner.moveToFirst();
        MatrixCursor c = new MatrixCursor(new String[]{"name", "product_desc", "zone_type", "pt_id", "purchase",
                "allow_pickup_code", "auto_renew", "change_start_date", "cancel_ticket", "quick_purchase", "send_receipt",
                "nr_zones_valid_all", "max_days_start_date", "min_allow_repurchase", "valid_ticket_desc", "all_zones_text",
                "confirm_text", "min_count_discount", "valid_periods_for_purchase", "valid_minutes_per_zone",
                "allow_change_zones", "allow_set_expiration_date", "deactivated_date"});
        // pt_id is 50, the only product type toJson accepts later; valid periods and valid minutes
        // per zone are empty JSON arrays.
        c.addRow(new Object[]{"Single ticket", "", "ZoneToZone", 50, 1, 0, 0, 0, 0, 0, 0, 6, 14, 0, "", "", "", 0,
                "[]", "[]", 0, 0, 0});
        c.moveToFirst();
        return new Product(c, new ProductOwner(owner));
    }

    @Test
    public void countsAddUpPerProfileAndGoIntoTheOrderJson() throws Exception {
        ProfileCache profiles = (ProfileCache) CachedData.create(RuntimeEnvironment.getApplication(), CachedData.DataType.PROFILES);
        profiles.setJson("{\"ProfileOwners\":[{\"ProductOwnerID\":2,\"Profiles\":[{\"ID\":1,\"Descriptions\":[]},{\"ID\":3,\"Descriptions\":[]}]}],"
                + "\"ProfileText\":[{\"ID\":11,\"NameS\":\"Adult\",\"NameP\":\"Adults\"},{\"ID\":12,\"NameS\":\"Child\",\"NameP\":\"Children\"}]}");
        Product template = template();
        // After the cache come the profile id, the ProfileText id from the cache JSON, and the
        // product id; the JSON checks below read profile 1 with product 701 and profile 3 with
        // product 703.
        DistanceProfile adult = new DistanceProfile(profiles, 1, 11, 701, template);
        DistanceProfile child = new DistanceProfile(profiles, 3, 12, 703, template);

        ProfileCounter counter = new ProfileCounter();
        assertFalse(counter.hasPassengers());
        // Adult adds total 2 + 1 = 3, and the child gets 1 and then 0; a size of 2 shows each
        // profile keeps a single merged entry and the zero add neither drops nor duplicates the
        // child.
        counter.addProfile(adult, 2);
        counter.addProfile(child, 1);
        counter.addProfile(adult, 1);
        counter.addProfile(child, 0);
        assertTrue(counter.hasPassengers());
        assertEquals(4, counter.getTotalPassengers());
        assertEquals(2, counter.profileCounts.size());

        // The adult's entry comes first, carrying the merged count 3, and the child's second.
        JSONArray json = counter.toJson(50);
        JSONObject first = json.getJSONObject(0);
        assertEquals(1, first.getInt("ProfileID"));
        assertEquals(3, first.getInt("NrOfPassengers"));
        assertEquals(701, first.getInt("ProductID"));
        assertEquals(703, json.getJSONObject(1).getInt("ProductID"));
        // The rebuilt counter keeps the total of 4.
        assertEquals(4, new ProfileCounter(counter.toBundle()).getTotalPassengers());

        try {
            // Product type 51 differs from the template's 50, so toJson throws CodeException 5025
            // instead of returning.
            counter.toJson(51);
            fail();
        } catch (CodeException e) {
            assertEquals(5025, e.code);
        }
    }
}
