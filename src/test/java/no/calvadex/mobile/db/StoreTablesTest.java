/*
 * Runs the app's stores against a database that the app creates itself. Stop and zone search go
 * through StopSearchDao and realtime favourites through the Room DAO. The key-value, cache and
 * payment-reference tables go through their static DAO helpers. Every body runs in onWorker, and
 * setUp and tearDown reset AppDatabase, so each test starts empty. fillStops writes stops, zones,
 * history and nearby rows straight into the tables that the search reads, and read drains a cursor
 * into one column's values.
 */
package no.calvadex.mobile.db;

import static no.calvadex.mobile.db.DbTestSupport.column;
import static no.calvadex.mobile.db.DbTestSupport.onWorker;
import static no.calvadex.mobile.favorites.ServicesTestSupport.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import no.calvadex.mobile.db.dao.CacheDao;
import no.calvadex.mobile.db.dao.KeyValueDao;
import no.calvadex.mobile.db.dao.PaymentDao;
import no.calvadex.mobile.db.query.TicketFilter;
import no.calvadex.mobile.db.dao.StopSearchDao;
import no.calvadex.mobile.db.ticket.RealtimeFavoriteDao;
import no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.JsonCachedData;
import no.calvadex.mobile.model.CursorTypeReader;
import no.calvadex.mobile.model.PaymentReference;
import no.calvadex.mobile.model.cache.data.PaymentTypeCache;
import no.calvadex.mobile.model.room.RealtimeFavorite;
import no.calvadex.mobile.model.zone.ZoneOnly;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stop/zone search, realtime favourites and the key-value and cache tables on a real database. */
@RunWith(RobolectricTestRunner.class)
public class StoreTablesTest {
    private Context context;

    @Before
    public void setUp() {
        context = DbTestSupport.start();
    }

    @After
    public void tearDown() {
        DbTestSupport.reset();
    }

    /**
     * Five stops in three zones; S5's name begins with a percent sign. History marks S3 (500) and
     * Lier (700) as used. S4 and S2 are nearby at fix 42 with order ids 1 and 2, while S1 is
     * nearby only at fix 41.
     */
    private void fillStops(SupportSQLiteDatabase db) {
        String[][] stops = {
                {"S1", "Bragernes torg", "Drammen"},
                {"S2", "Drammen stasjon", "Drammen"},
                {"S3", "Lier stasjon", "Lier"},
                {"S4", "Nedre Eiker kirke", "Nedre Eiker"},
                {"S5", "100% Sentrum", "Drammen"},
        };
        for (String[] stop : stops) {
            db.execSQL("INSERT INTO ruter_stops (stop_id, stop_name, stop_name_uppercase, county_name, zone_name) VALUES (?,?,?,?,?)",
                    new Object[] {stop[0], stop[1], stop[1].toUpperCase(), "Viken", stop[2]});
        }
        String[] zones = {"Drammen", "Lier", "Nedre Eiker"};
        for (int i = 0; i < zones.length; i++) {
            // sort_key follows array order: Drammen 1, Lier 2, Nedre Eiker 3.
            db.execSQL("INSERT INTO ruter_zones (sort_key, zone_name, zone_name_uppercase) VALUES (?,?,?)",
                    new Object[] {i + 1, zones[i], zones[i].toUpperCase()});
        }
        db.execSQL("INSERT INTO ruter_stops_history (stop_id, last_used) VALUES ('S3', 500)");
        db.execSQL("INSERT INTO ruter_zones_history (zone_name, last_used) VALUES ('Lier', 700)");
        db.execSQL("INSERT INTO ruter_stops_nearby (stop_id, order_id, time_of_fix) VALUES ('S4', 1, 42)");
        db.execSQL("INSERT INTO ruter_stops_nearby (stop_id, order_id, time_of_fix) VALUES ('S2', 2, 42)");
        db.execSQL("INSERT INTO ruter_stops_nearby (stop_id, order_id, time_of_fix) VALUES ('S1', 1, 41)");
    }

    /**
     * Reads the named column from every row; the finally closes the cursor even when
     * getColumnIndexOrThrow throws for a missing column.
     */
    private static List<String> read(Cursor cursor, String column) {
        List<String> values = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    @Test
    public void stopSearchPutsNearbyThenRecentThenNames() throws Exception {
        onWorker(() -> {
            // Expected order at fix 42: S4 then S2 by nearby order id, while S1's fix 41 does not
            // count. S3 follows from history. S5 comes before S1 because "100% Sentrum" sorts
            // ahead of "Bragernes torg".
            fillStops(AppDatabase.Companion.getWritableDatabase(context));

            // Stops at the current fix in their order, then recently used, then by name.
            assertEquals(Arrays.asList("S4", "S2", "S3", "S5", "S1"),
                    read(StopSearchDao.searchStops(context, 42, null, null), "stop_id"));
            // The filter matches the start of any word, case-insensitively.
            assertEquals(Arrays.asList("S3", "S2"), read(StopSearchDao.searchStops(context, 0, "stas", null), "stop_id"));
            // Only S2 matches. S1 lies in zone Drammen but its name does not, so the filter
            // applies to stop names.
            assertEquals(Collections.singletonList("S2"), read(StopSearchDao.searchStops(context, 0, "dram", null), "stop_id"));
            // Wildcards in the input are taken literally.
            assertEquals(Collections.singletonList("S5"), read(StopSearchDao.searchStops(context, 0, "100%", null), "stop_id"));
            // No name has a word starting with an underscore, so the underscore is not read as a
            // one-character wildcard.
            assertTrue(read(StopSearchDao.searchStops(context, 0, "_", null), "stop_id").isEmpty());
            // Restricted to S1 and S3, S3 comes first from history, ahead of the name order that
            // would put Bragernes torg first.
            assertEquals(Arrays.asList("S3", "S1"), read(StopSearchDao.searchStops(context, 0, null, new String[] {"S1", "S3"}), "stop_id"));
        });
    }

    @Test
    public void zoneSearchPutsZonesNearTheFixFirst() throws Exception {
        onWorker(() -> {
            fillStops(AppDatabase.Companion.getWritableDatabase(context));

            // At fix 42 the zones of S4 and S2 come before the recently used Lier. Drammen still
            // precedes Nedre Eiker, although S4 has the lower nearby order id.
            assertEquals(Arrays.asList("Drammen", "Nedre Eiker", "Lier"),
                    read(StopSearchDao.searchZones(context, 42, null, null), "zone_name"));
            // With no nearby rows at fix 0, Lier leads from its history row, followed by Drammen
            // and Nedre Eiker.
            assertEquals(Arrays.asList("Lier", "Drammen", "Nedre Eiker"),
                    read(StopSearchDao.searchZones(context, 0, null, null), "zone_name"));
            // "eik" matches the start of the second word of Nedre Eiker.
            assertEquals(Collections.singletonList("Nedre Eiker"), read(StopSearchDao.searchZones(context, 0, "eik", null), "zone_name"));
            // The zone list only restricts the result; Lier still comes first from history, not
            // from its place in the list.
            assertEquals(Arrays.asList("Lier", "Nedre Eiker"), read(StopSearchDao.searchZones(context, 0, null,
                    Arrays.asList(new ZoneOnly("Nedre Eiker"), new ZoneOnly("Lier"))), "zone_name"));
        });
    }

    @Test
    public void realtimeFavouritesAreKeyedByStopLineAndDestination() throws Exception {
        onWorker(() -> {
            RealtimeFavoriteDao dao = AppDatabase.Companion.getDatabaseWithDefaults(context).favoriteDao();
            // bus and other share line, number and destination but differ in stop; train shares
            // bus's stop but has another line.
            RealtimeFavorite bus = new RealtimeFavorite("S2", "Drammen stasjon", "L1", "101", "Kongsberg", "#ff0000", null, "59.74", "10.20");
            RealtimeFavorite train = new RealtimeFavorite("S2", "Drammen stasjon", "L2", "R11", "Skien", null, null, "59.74", "10.20");
            RealtimeFavorite other = new RealtimeFavorite("S1", "Bragernes torg", "L1", "101", "Kongsberg", null, null, "59.74", "10.20");
            dao.insert(train);
            dao.insert(bus);
            dao.insert(other);
            // Same key: replaces, does not add.
            dao.insert(new RealtimeFavorite("S2", "Drammen stasjon", "L1", "101", "Kongsberg", "#00ff00", null, "59.74", "10.20"));

            // Four inserts leave three rows. The fourth matches bus on stop, line and destination,
            // while other survives because its stop differs.
            assertEquals(3, dao.count());
            // getAll gives Bragernes torg first, then the two S2 rows with 101 ahead of R11. Index
            // 1 is the replacement row with the new colour.
            List<RealtimeFavorite> all = dao.getAll();
            assertEquals("Bragernes torg", all.get(0).stopName);
            assertEquals("101", all.get(1).lineName);
            assertEquals("#00ff00", all.get(1).color);
            assertNull(all.get(1).textColor);
            assertTrue(all.get(1).isFavorite);
            assertEquals(2, dao.getByStopId("S2").size());

            // bus still holds the old colour, yet delete removes the replaced row, so deletion
            // matches on the key and not on every field.
            dao.delete(bus);
            assertEquals(Collections.singletonList("Skien"), destinations(dao.getByStopId("S2")));
            dao.deleteAll(dao.getAll());
            assertEquals(0, dao.count());
        });
    }

    /**
     * Collects each favourite's destination in list order.
     */
    private static List<String> destinations(List<RealtimeFavorite> favorites) {
        List<String> values = new ArrayList<>();
        for (RealtimeFavorite favorite : favorites) {
            values.add(favorite.destination);
        }
        return values;
    }

    @Test
    public void keyValuesAreStoredEncrypted() throws Exception {
        onWorker(() -> {
            // An unknown key reads back as null.
            assertNull(KeyValueDao.getValue(context, "device.secret"));
            KeyValueDao.putValue(context, "device.secret", "s3cr3t-value");
            // A second put under the same key replaces the value; the check below finds a single
            // row.
            KeyValueDao.putValue(context, "device.secret", "second-value");

            assertEquals("second-value", KeyValueDao.getValue(context, "device.secret"));
            List<String> stored = column(AppDatabase.Companion.getReadableDatabase(context), "SELECT value FROM stbl WHERE key = ?", "device.secret");
            assertEquals(1, stored.size());
            // The stored text does not contain the plain value, yet getValue returns it, so the
            // value is transformed on write and restored on read.
            assertFalse(stored.get(0).contains("second-value"));
        });
    }

    @Test
    public void cacheRowsKeepVersionExpiryAndBody() throws Exception {
        // A persistent type with a JSON handler keeps its body in the row (the info page is a file).
        final String codes = "{\"Codes\":[{\"Code\":\"47\",\"Name\":\"Norway\",\"Iso\":\"NO\"}]}";
        onWorker(() -> {
            // Nothing is cached for this type before the first write.
            assertNull(CacheDao.readCache(context, CachedData.DataType.REGISTER_PHONE_COUNTRY_CODES, FetchPolicy.NORMAL_UPDATED));

            // The language is set to one that differs from the current language, so the next
            // normal read is refused.
            JsonCachedData page = (JsonCachedData) CachedData.create(context, CachedData.DataType.REGISTER_PHONE_COUNTRY_CODES);
            page.setJson(codes);
            page.version = "v7";
            page.expiration = 1_900_000_000_000L;
            page.language = "xx";
            CacheDao.writeCache(context, CachedData.DataType.REGISTER_PHONE_COUNTRY_CODES, page);

            // Another language than the current one is not used, unless the policy accepts it.
            assertNull(CacheDao.readCache(context, CachedData.DataType.REGISTER_PHONE_COUNTRY_CODES, FetchPolicy.NORMAL_UPDATED));
            // ACCEPT_EXPIRED_IGNORE_LANGUAGE returns the row anyway, with the version, expiry and
            // JSON body as written.
            JsonCachedData back = (JsonCachedData) CacheDao.readCache(context, CachedData.DataType.REGISTER_PHONE_COUNTRY_CODES, FetchPolicy.ACCEPT_EXPIRED_IGNORE_LANGUAGE);
            assertEquals("v7", back.version);
            assertEquals(1_900_000_000_000L, back.expiration);
            assertEquals(codes, back.json);

            // Writing the same type again replaces its row: one row under the table key "rpcc"
            // holds the new version.
            page.version = "v8";
            CacheDao.writeCache(context, CachedData.DataType.REGISTER_PHONE_COUNTRY_CODES, page);
            assertEquals(Collections.singletonList("v8"), column(AppDatabase.Companion.getReadableDatabase(context), "SELECT version FROM cache WHERE type_key = ?", "rpcc"));
        });
    }

    /**
     * Looks the method up in the cache by its id. lastUsed is given in seconds and stored in
     * milliseconds, so 400 becomes 400000.
     */
    private static PaymentReference reference(PaymentTypeCache types, int type, String ref, String text, long lastUsedSec) {
        PaymentReference reference = PaymentReference.create(types.paymentTypes.get(type));
        reference.reference = ref;
        reference.agreementText = text;
        reference.expiration = 1_900_000_000_000L;
        reference.lastUsed = lastUsedSec * 1000;
        return reference;
    }

    @Test
    public void paymentReferencesAreSavedOncePerReferenceAndQueriedNewestFirst() throws Exception {
        onWorker(() -> {
            PaymentTypeCache types = (PaymentTypeCache) CachedData.create(context, CachedData.DataType.PAYMENT_TYPES);
            // Two methods with ids 1 and 2; the references below use these ids.
            types.setJson("{\"PaymentTypes\":[{\"MethodOfPaymentID\":1,\"Name\":\"Visa\"},{\"MethodOfPaymentID\":2,\"Name\":\"Mastercard\"}]}");

            // Three distinct references, last used at 100, 300 and 200 seconds; each save is
            // expected to return true.
            assertTrue(PaymentDao.savePayment(context, reference(types, 1, "agreement-1", "**** 1111", 100)));
            assertTrue(PaymentDao.savePayment(context, reference(types, 2, "agreement-2", "**** 2222", 300)));
            assertTrue(PaymentDao.savePayment(context, reference(types, 1, "agreement-3", "**** 3333", 200)));
            // The same reference again updates its row.
            assertTrue(PaymentDao.savePayment(context, reference(types, 1, "agreement-1", "**** 1111", 400)));

            // Four saves leave three rows because agreement-1 repeats; an empty filter counts them
            // all.
            assertEquals(3, PaymentDao.countPayments(context, new TicketFilter()));
            TicketFilter visa = new TicketFilter();
            visa.types = new int[] {1};
            // Type filter 1 counts agreement-1 and agreement-3.
            assertEquals(2, PaymentDao.countPayments(context, visa));
            TicketFilter notExpired = new TicketFilter();
            notExpired.expiration = 1_950_000_000_000L;
            // All three expire at 1_900_000_000_000, below the filter's 1_950_000_000_000, so none
            // is counted.
            assertEquals(0, PaymentDao.countPayments(context, notExpired));

            TicketFilter firstTwo = new TicketFilter();
            firstTwo.maxRows = 2;
            // With maxRows 2 and newest lastUsed first (400, 300, 200), the rows are agreement-1
            // of type 1 and agreement-2 of type 2, and readTypes reports them in that order.
            CursorTypeReader rows = PaymentDao.queryPayments(firstTwo, types);
            try {
                assertEquals(2, rows.cursor.getCount());
                assertTrue(rows.cursor.moveToFirst());
                PaymentReference newest = new PaymentReference(rows.cursor, types);
                assertEquals("agreement-1", newest.reference);
                assertEquals(400_000L, newest.lastUsed);
                assertEquals(1, newest.paymentMethod.getMethodId());
                assertEquals(1, rows.readTypes()[0]);
                assertEquals(2, rows.readTypes()[1]);
            } finally {
                // Closed in finally so a failed assertion does not leave the cursor open.
                rows.cursor.close();
            }
            // No ref_enc value equals the plain reference "agreement-1".
            assertFalse(column(AppDatabase.Companion.getReadableDatabase(context), "SELECT ref_enc FROM payment_ref").contains("agreement-1"));
        });
    }
}
