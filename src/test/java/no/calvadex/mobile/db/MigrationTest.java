/*
 * Writes a database file by hand in the shape of schema version 31, fills it with a few rows, and
 * then lets AppDatabase open it and checks the result at version 37. createVersion31 must run
 * before the app touches the file: it sets user_version to 31, which makes Room migrate instead of
 * create. setUp and tearDown go through DbTestSupport, so the static database handles are empty at
 * the start and cleared at the end. The test checks that rows and row ids survive and that some
 * rows and cache entries get new values. It also checks that columns and tables were dropped or
 * added as expected.
 */
package no.calvadex.mobile.db;

import static no.calvadex.mobile.db.DbTestSupport.column;
import static no.calvadex.mobile.db.DbTestSupport.onWorker;
import static no.calvadex.mobile.favorites.ServicesTestSupport.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A version 31 database is opened by the app and migrated step by step to 37, keeping its rows. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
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
     * Every ticket column except _id, which autoincrements, and the two nullable columns
     * birth_date and last_date_to_stop_renewal, which stay null.
     */
    private static final String TICKET_COLUMNS = "order_id, associated_order_id, order_type, name, product_id, product_template_id, action_id,"
            + " exclude_suggestion, valid_start, valid_end, purchased, cancelled, reconstructed, qr_code_start, qr_code_end,"
            + " animation_start, animation_end, latest_start_date, refresh_date, zone_type, from_zone, via_zone, to_zone,"
            + " adjacent_zones, number_of_zones, valid_all_zones, zones, needed_associated_zones, valid_area, price_text,"
            + " payment_text, valid_restrictions, owner_name, allow_cancel, allow_change_start_date, allow_purchase_similar";

    /**
     * Fixed values except the order id, template id and from and to zones. exclude_suggestion
     * starts at 0, so any 1 found after migration was set by the migration.
     */
    private static void ticketRow(SQLiteDatabase db, long orderId, int templateId, String from, String to) {
        db.execSQL("INSERT INTO tickets (" + TICKET_COLUMNS + ") VALUES (?,0,20,'Ticket',31,?,1,0,100,200,100,0,0,100,200,100,200,300,0,2,?,'',?,1,1,0,'[]','[]','',"
                + "'kr 40','Visa','','Kari',1,0,1)", new Object[] {orderId, templateId, from, to});
    }

    /**
     * The code is CODE plus the order id and the to zone is always Lier. recipient_phone is
     * filled, so the step that drops that column has data in it.
     */
    private static void pickupRow(SQLiteDatabase db, long orderId, String from) {
        db.execSQL("INSERT INTO pickup_codes (pickup_code, picked_up, pickup_url, order_id, order_type, name, product_id, product_template_id,"
                + " action_id, exclude_suggestion, purchased, cancelled, zone_type, from_zone, via_zone, to_zone, adjacent_zones,"
                + " number_of_zones, valid_all_zones, zones, valid_area, price_text, payment_text, recipient_phone)"
                + " VALUES (?,0,'url',?,12,'Gift',31,5701,1,0,100,0,2,?,'','Lier',1,1,0,'[]','','kr 40','Visa','+4799999999')",
                new Object[] {"CODE" + orderId, orderId, from});
    }

    /** The schema of version 31: Room's tables as of then (pickup_codes still with a recipient) and the plain tables. */
    private void createVersion31() {
        // The file name must be the one AppDatabase opens, otherwise the app would create a fresh
        // version 37 database and the row checks would fail.
        File file = context.getDatabasePath("RuterDB");
        // The databases folder may not exist yet in a fresh test sandbox, so it is created before
        // the file is opened.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Column order and types follow the version 31 tickets table; birth_date and
        // last_date_to_stop_renewal are the only nullable columns.
        db.execSQL("CREATE TABLE `tickets` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order_id` INTEGER NOT NULL, `associated_order_id` INTEGER NOT NULL, `order_type` INTEGER NOT NULL, `name` TEXT NOT NULL, `product_id` INTEGER NOT NULL, `product_template_id` INTEGER NOT NULL, `action_id` INTEGER NOT NULL, `exclude_suggestion` INTEGER NOT NULL, `valid_start` INTEGER NOT NULL, `valid_end` INTEGER NOT NULL, `purchased` INTEGER NOT NULL, `cancelled` INTEGER NOT NULL, `reconstructed` INTEGER NOT NULL, `qr_code_start` INTEGER NOT NULL, `qr_code_end` INTEGER NOT NULL, `animation_start` INTEGER NOT NULL, `animation_end` INTEGER NOT NULL, `latest_start_date` INTEGER NOT NULL, `refresh_date` INTEGER NOT NULL, `zone_type` INTEGER NOT NULL, `from_zone` TEXT NOT NULL, `via_zone` TEXT NOT NULL, `to_zone` TEXT NOT NULL, `adjacent_zones` INTEGER NOT NULL, `number_of_zones` INTEGER NOT NULL, `valid_all_zones` INTEGER NOT NULL, `zones` TEXT NOT NULL, `needed_associated_zones` TEXT NOT NULL, `valid_area` TEXT NOT NULL, `price_text` TEXT NOT NULL, `payment_text` TEXT NOT NULL, `valid_restrictions` TEXT NOT NULL, `owner_name` TEXT NOT NULL, `birth_date` INTEGER, `allow_cancel` INTEGER NOT NULL, `allow_change_start_date` INTEGER NOT NULL, `allow_purchase_similar` INTEGER NOT NULL, `last_date_to_stop_renewal` INTEGER)");
        db.execSQL("CREATE UNIQUE INDEX `index_tickets_order_id` ON `tickets` (`order_id`)");
        db.execSQL("CREATE INDEX `index_tickets_product_template_id` ON `tickets` (`product_template_id`)");
        db.execSQL("CREATE TABLE `ticket_profiles` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ticket_id` INTEGER NOT NULL, `profile_id` INTEGER NOT NULL, `count` INTEGER NOT NULL, `product_id` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE `tickets_data` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `version` INTEGER NOT NULL, `data` TEXT NOT NULL, `qr_code` TEXT NOT NULL, `animation` TEXT NOT NULL)");
        // pickup_codes still carries the nullable recipient_phone column, which the test later
        // expects to be gone.
        db.execSQL("CREATE TABLE `pickup_codes` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pickup_code` TEXT NOT NULL, `picked_up` INTEGER NOT NULL, `pickup_url` TEXT NOT NULL, `order_id` INTEGER NOT NULL, `order_type` INTEGER NOT NULL, `name` TEXT NOT NULL, `product_id` INTEGER NOT NULL, `product_template_id` INTEGER NOT NULL, `action_id` INTEGER NOT NULL, `exclude_suggestion` INTEGER NOT NULL, `purchased` INTEGER NOT NULL, `cancelled` INTEGER NOT NULL, `zone_type` INTEGER NOT NULL, `from_zone` TEXT NOT NULL, `via_zone` TEXT NOT NULL, `to_zone` TEXT NOT NULL, `adjacent_zones` INTEGER NOT NULL, `number_of_zones` INTEGER NOT NULL, `valid_all_zones` INTEGER NOT NULL, `zones` TEXT NOT NULL, `valid_area` TEXT NOT NULL, `price_text` TEXT NOT NULL, `payment_text` TEXT NOT NULL, `recipient_phone` TEXT)");
        db.execSQL("CREATE UNIQUE INDEX `index_pickup_codes_order_id` ON `pickup_codes` (`order_id`)");
        db.execSQL("CREATE INDEX `index_pickup_codes_product_template_id` ON `pickup_codes` (`product_template_id`)");
        db.execSQL("CREATE TABLE `pickup_code_profiles` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pickup_code_id` INTEGER NOT NULL, `profile_id` INTEGER NOT NULL, `count` INTEGER NOT NULL, `product_id` INTEGER NOT NULL)");
        // The plain tables have no backticks. The test expects pickup_code_contact to be dropped
        // and product_templates to gain two columns.
        db.execSQL("CREATE TABLE pickup_code_contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT)");
        db.execSQL("CREATE TABLE cache (type_key TEXT PRIMARY KEY, expiration TIMESTAMP, version TEXT, language TEXT, string TEXT)");
        db.execSQL("CREATE TABLE stbl (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE product_templates (_id INTEGER PRIMARY KEY AUTOINCREMENT, pt_id INTEGER, name TEXT)");

        // Tickets 11, 12 and 13 each name Drammen, Mandal or Høvik as a zone and are expected to
        // be flagged. Ticket 14 runs from Asker to Lier and is expected to keep suggestions.
        ticketRow(db, 11, 5701, "Drammen", "Drammen");
        ticketRow(db, 12, 5701, "Mandal", "Lier");
        ticketRow(db, 13, 4000, "Lier", "Høvik");
        ticketRow(db, 14, 4000, "Asker", "Lier");
        // The profile and data rows use _id 1, the first ticket inserted into the fresh table.
        db.execSQL("INSERT INTO ticket_profiles (ticket_id, profile_id, count, product_id) VALUES (1, 1, 2, 31)");
        db.execSQL("INSERT INTO tickets_data (_id, version, data, qr_code, animation) VALUES (1, 1, 'enc', 'qr', 'anim')");
        // Pickup 21 from Søgne is expected to be flagged and 22 from Asker is not; both go to
        // Lier.
        pickupRow(db, 21, "Søgne");
        pickupRow(db, 22, "Asker");
        db.execSQL("INSERT INTO pickup_code_profiles (pickup_code_id, profile_id, count, product_id) VALUES (1, 1, 1, 31)");
        // Three cache keys share one version. Ordered by type_key they read ip, pr, rs, and after
        // migration only ip keeps v5.
        db.execSQL("INSERT INTO cache (type_key, expiration, version) VALUES ('pr', 9999999999, 'v5'), ('rs', 9999999999, 'v5'), ('ip', 9999999999, 'v5')");
        db.execSQL("INSERT INTO product_templates (pt_id, name) VALUES (5701, 'Single')");
        // Room compares user_version with its own schema version to pick the migration steps. The
        // handle is closed so the app opens the file on its own.
        db.setVersion(31);
        db.close();
    }

    @Test
    public void version31IsMigratedTo37KeepingRows() throws Exception {
        createVersion31();
        onWorker(() -> {
            // Opening the writable database runs the migrations, so the version check comes
            // straight after.
            SupportSQLiteDatabase db = AppDatabase.Companion.getWritableDatabase(context);
            assertEquals(37, db.getVersion());

            assertEquals(Arrays.asList("11", "12", "13", "14"), column(db, "SELECT order_id FROM tickets ORDER BY order_id"));
            assertEquals(Arrays.asList("21", "22"), column(db, "SELECT order_id FROM pickup_codes ORDER BY order_id"));
            // _id 1 still belongs to CODE21, so removing the phone column kept the row ids.
            assertEquals(Collections.singletonList("CODE21"), column(db, "SELECT pickup_code FROM pickup_codes WHERE _id = 1"));
            assertEquals(Collections.singletonList("1"), column(db, "SELECT count(*) FROM ticket_profiles"));
            assertEquals(Collections.singletonList("enc"), column(db, "SELECT data FROM tickets_data"));
            assertEquals(Collections.singletonList("1"), column(db, "SELECT count(*) FROM pickup_code_profiles"));

            // Suggestions are turned off for the zones that were merged away (32, 35, 36).
            assertEquals(Arrays.asList("11", "12", "13"), column(db, "SELECT order_id FROM tickets WHERE exclude_suggestion = 1 ORDER BY order_id"));
            // Of the pickup codes only 21 is flagged; 22 keeps exclude_suggestion 0.
            assertEquals(Collections.singletonList("21"), column(db, "SELECT order_id FROM pickup_codes WHERE exclude_suggestion = 1"));

            // The dropped recipient column and contact table are gone; new columns and tables are there.
            assertFalse(column(db, "SELECT sql FROM sqlite_master WHERE name = 'pickup_codes'").get(0).contains("recipient_phone"));
            // The contact table no longer appears in sqlite_master, so the query returns no rows.
            assertTrue(column(db, "SELECT name FROM sqlite_master WHERE name = 'pickup_code_contact'").isEmpty());
            // The existing template row takes the new columns' defaults: an empty JSON list and 0.
            assertEquals(Collections.singletonList("[]"), column(db, "SELECT valid_minutes_per_zone FROM product_templates"));
            assertEquals(Collections.singletonList("0"), column(db, "SELECT deactivated_date FROM product_templates"));
            // The count query would fail if the migration had not created realtime_favorites; it
            // exists and is empty.
            assertEquals(Collections.singletonList("0"), column(db, "SELECT count(*) FROM realtime_favorites"));

            // Product, stop and zone caches are marked stale; other cache rows are kept.
            assertEquals(Arrays.asList("v5", "0", "0"), column(db, "SELECT version FROM cache ORDER BY type_key"));
        });
    }
}
