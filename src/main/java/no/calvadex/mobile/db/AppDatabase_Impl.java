package no.calvadex.mobile.db;

import androidx.room.l;
import androidx.room.t;
import androidx.room.v;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.calvadex.mobile.db.ticket.FavoriteItemDao;
import no.calvadex.mobile.db.ticket.PickupCodeDao;
import no.calvadex.mobile.db.ticket.PickupCodeDaoImpl;
import no.calvadex.mobile.db.ticket.RealtimeFavoriteDao;
import no.calvadex.mobile.db.ticket.RealtimeFavoriteDaoImpl;
import no.calvadex.mobile.db.ticket.TicketDao;
import no.calvadex.mobile.db.ticket.TicketDaoImpl;
import no.calvadex.mobile.db.ticket.TicketPickupDao;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Holds the FavoriteItemDao that favoriteItemDao() creates, whatever the field name says. The
     * other three fields likewise hold the type they are declared with.
     */
    private volatile FavoriteItemDao ticketDao;
    private volatile TicketDao realtimeFavoriteDao;
    private volatile PickupCodeDao pickupCodeDao;
    private volatile RealtimeFavoriteDao pickupCodeProfileDao;

    // Builds the open helper that creates, opens and validates the schema.
    @Override
    public final androidx.i.a.c_2 b(androidx.room.d config) {
        v openHelperCallback = new v(config, new v.a_2(37) {
            @Override
            public final void b(androidx.i.a.b_2 db) {
                // Every statement uses IF NOT EXISTS, so running this step against a file that
                // already has some of these tables does not fail.
                db.c("CREATE TABLE IF NOT EXISTS `tickets` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order_id` INTEGER NOT NULL, `associated_order_id` INTEGER NOT NULL, `order_type` INTEGER NOT NULL, `name` TEXT NOT NULL, `product_id` INTEGER NOT NULL, `product_template_id` INTEGER NOT NULL, `action_id` INTEGER NOT NULL, `exclude_suggestion` INTEGER NOT NULL, `valid_start` INTEGER NOT NULL, `valid_end` INTEGER NOT NULL, `purchased` INTEGER NOT NULL, `cancelled` INTEGER NOT NULL, `reconstructed` INTEGER NOT NULL, `qr_code_start` INTEGER NOT NULL, `qr_code_end` INTEGER NOT NULL, `animation_start` INTEGER NOT NULL, `animation_end` INTEGER NOT NULL, `latest_start_date` INTEGER NOT NULL, `refresh_date` INTEGER NOT NULL, `zone_type` INTEGER NOT NULL, `from_zone` TEXT NOT NULL, `via_zone` TEXT NOT NULL, `to_zone` TEXT NOT NULL, `adjacent_zones` INTEGER NOT NULL, `number_of_zones` INTEGER NOT NULL, `valid_all_zones` INTEGER NOT NULL, `zones` TEXT NOT NULL, `needed_associated_zones` TEXT NOT NULL, `valid_area` TEXT NOT NULL, `price_text` TEXT NOT NULL, `payment_text` TEXT NOT NULL, `valid_restrictions` TEXT NOT NULL, `owner_name` TEXT NOT NULL, `birth_date` INTEGER, `allow_cancel` INTEGER NOT NULL, `allow_change_start_date` INTEGER NOT NULL, `allow_purchase_similar` INTEGER NOT NULL, `last_date_to_stop_renewal` INTEGER)");
                // The unique index allows at most one tickets row per order_id. A second row with
                // the same order_id violates it.
                db.c("CREATE UNIQUE INDEX IF NOT EXISTS `index_tickets_order_id` ON `tickets` (`order_id`)");
                db.c("CREATE INDEX IF NOT EXISTS `index_tickets_product_template_id` ON `tickets` (`product_template_id`)");
                db.c("CREATE TABLE IF NOT EXISTS `ticket_profiles` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ticket_id` INTEGER NOT NULL, `profile_id` INTEGER NOT NULL, `count` INTEGER NOT NULL, `product_id` INTEGER NOT NULL)");
                db.c("CREATE TABLE IF NOT EXISTS `tickets_data` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `version` INTEGER NOT NULL, `data` TEXT NOT NULL, `qr_code` TEXT NOT NULL, `animation` TEXT NOT NULL)");
                db.c("CREATE TABLE IF NOT EXISTS `pickup_codes` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pickup_code` TEXT NOT NULL, `picked_up` INTEGER NOT NULL, `pickup_url` TEXT NOT NULL, `order_id` INTEGER NOT NULL, `order_type` INTEGER NOT NULL, `name` TEXT NOT NULL, `product_id` INTEGER NOT NULL, `product_template_id` INTEGER NOT NULL, `action_id` INTEGER NOT NULL, `exclude_suggestion` INTEGER NOT NULL, `purchased` INTEGER NOT NULL, `cancelled` INTEGER NOT NULL, `zone_type` INTEGER NOT NULL, `from_zone` TEXT NOT NULL, `via_zone` TEXT NOT NULL, `to_zone` TEXT NOT NULL, `adjacent_zones` INTEGER NOT NULL, `number_of_zones` INTEGER NOT NULL, `valid_all_zones` INTEGER NOT NULL, `zones` TEXT NOT NULL, `valid_area` TEXT NOT NULL, `price_text` TEXT NOT NULL, `payment_text` TEXT NOT NULL)");
                // pickup_codes has its own unique order_id index, separate from the one on
                // tickets.
                db.c("CREATE UNIQUE INDEX IF NOT EXISTS `index_pickup_codes_order_id` ON `pickup_codes` (`order_id`)");
                db.c("CREATE INDEX IF NOT EXISTS `index_pickup_codes_product_template_id` ON `pickup_codes` (`product_template_id`)");
                db.c("CREATE TABLE IF NOT EXISTS `pickup_code_profiles` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pickup_code_id` INTEGER NOT NULL, `profile_id` INTEGER NOT NULL, `count` INTEGER NOT NULL, `product_id` INTEGER NOT NULL)");
                // This is the only table without an autoincrement _id. A favorite is identified by
                // the three-column key, so the same stop, line and destination can appear only
                // once.
                db.c("CREATE TABLE IF NOT EXISTS `realtime_favorites` (`stop_id` TEXT NOT NULL, `stop_name` TEXT NOT NULL, `line_id` TEXT NOT NULL, `line_name` TEXT NOT NULL, `destination` TEXT NOT NULL, `color` TEXT, `text_color` TEXT, `latitude` TEXT NOT NULL, `longitude` TEXT NOT NULL, PRIMARY KEY(`stop_id`, `line_id`, `destination`))");
                db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The literal written here must stay identical to the first string passed to the
                // helper after this callback; the two are kept in step by hand. INSERT OR REPLACE
                // on a fixed id means re-running this step leaves a single row.
                db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3add5212427af8fcda33e86c830e6928')");
            }

            @Override
            public final void a(androidx.i.a.b_2 db) {
                // All six tables are dropped with IF EXISTS, so a partly created schema does not
                // make this step throw.
                db.c("DROP TABLE IF EXISTS `tickets`");
                db.c("DROP TABLE IF EXISTS `ticket_profiles`");
                db.c("DROP TABLE IF EXISTS `tickets_data`");
                db.c("DROP TABLE IF EXISTS `pickup_codes`");
                db.c("DROP TABLE IF EXISTS `pickup_code_profiles`");
                db.c("DROP TABLE IF EXISTS `realtime_favorites`");
                if (AppDatabase_Impl.this.g_3 != null) {
                    int mCallbacksSize = AppDatabase_Impl.this.g_3.size();
                    for (int i = 0; i < mCallbacksSize; i++) {
                        AppDatabase_Impl.this.g_3.get(i);
                    }
                }
            }

            // Forwards db to a(db) on every registered callback, in list order. Nothing is done
            // when the list is null.
            @Override
            public final void d(androidx.i.a.b_2 db) {
                if (AppDatabase_Impl.this.g_3 != null) {
                    int mCallbacksSize = AppDatabase_Impl.this.g_3.size();
                    for (int i = 0; i < mCallbacksSize; i++) {
                        ((t.b_2) AppDatabase_Impl.this.g_3.get(i)).a(db);
                    }
                }
            }

            @Override
            public final void c(androidx.i.a.b_2 db) {
                // The database is stored and a(db) is called before any registered callback runs,
                // so those callbacks come after both steps.
                AppDatabase_Impl.this.a_5 = db;
                AppDatabase_Impl.this.a(db);
                if (AppDatabase_Impl.this.g_3 != null) {
                    int mCallbacksSize = AppDatabase_Impl.this.g_3.size();
                    for (int i = 0; i < mCallbacksSize; i++) {
                        ((t.b_2) AppDatabase_Impl.this.g_3.get(i)).b(db);
                    }
                }
            }

            @Override
            public final void f(androidx.i.a.b_2 db) {
                androidx.room.c.c_2.a(db);
            }

            @Override
            public final v.b_2 e(androidx.i.a.b_2 db) {
                // The initial capacity equals the column count. tickets has 39 columns, one put
                // per column below, and the CREATE TABLE above has the same 39.
                HashMap<String, androidx.room.c.f.a_2> tickets = new HashMap<>(39);
                tickets.put("_id", new androidx.room.c.f.a_2("_id", "INTEGER", true, 1, null, 1));
                tickets.put("order_id", new androidx.room.c.f.a_2("order_id", "INTEGER", true, 0, null, 1));
                tickets.put("associated_order_id", new androidx.room.c.f.a_2("associated_order_id", "INTEGER", true, 0, null, 1));
                tickets.put("order_type", new androidx.room.c.f.a_2("order_type", "INTEGER", true, 0, null, 1));
                tickets.put("name", new androidx.room.c.f.a_2("name", "TEXT", true, 0, null, 1));
                tickets.put("product_id", new androidx.room.c.f.a_2("product_id", "INTEGER", true, 0, null, 1));
                tickets.put("product_template_id", new androidx.room.c.f.a_2("product_template_id", "INTEGER", true, 0, null, 1));
                tickets.put("action_id", new androidx.room.c.f.a_2("action_id", "INTEGER", true, 0, null, 1));
                tickets.put("exclude_suggestion", new androidx.room.c.f.a_2("exclude_suggestion", "INTEGER", true, 0, null, 1));
                tickets.put("valid_start", new androidx.room.c.f.a_2("valid_start", "INTEGER", true, 0, null, 1));
                tickets.put("valid_end", new androidx.room.c.f.a_2("valid_end", "INTEGER", true, 0, null, 1));
                tickets.put("purchased", new androidx.room.c.f.a_2("purchased", "INTEGER", true, 0, null, 1));
                tickets.put("cancelled", new androidx.room.c.f.a_2("cancelled", "INTEGER", true, 0, null, 1));
                tickets.put("reconstructed", new androidx.room.c.f.a_2("reconstructed", "INTEGER", true, 0, null, 1));
                tickets.put("qr_code_start", new androidx.room.c.f.a_2("qr_code_start", "INTEGER", true, 0, null, 1));
                tickets.put("qr_code_end", new androidx.room.c.f.a_2("qr_code_end", "INTEGER", true, 0, null, 1));
                tickets.put("animation_start", new androidx.room.c.f.a_2("animation_start", "INTEGER", true, 0, null, 1));
                tickets.put("animation_end", new androidx.room.c.f.a_2("animation_end", "INTEGER", true, 0, null, 1));
                tickets.put("latest_start_date", new androidx.room.c.f.a_2("latest_start_date", "INTEGER", true, 0, null, 1));
                tickets.put("refresh_date", new androidx.room.c.f.a_2("refresh_date", "INTEGER", true, 0, null, 1));
                tickets.put("zone_type", new androidx.room.c.f.a_2("zone_type", "INTEGER", true, 0, null, 1));
                tickets.put("from_zone", new androidx.room.c.f.a_2("from_zone", "TEXT", true, 0, null, 1));
                tickets.put("via_zone", new androidx.room.c.f.a_2("via_zone", "TEXT", true, 0, null, 1));
                tickets.put("to_zone", new androidx.room.c.f.a_2("to_zone", "TEXT", true, 0, null, 1));
                tickets.put("adjacent_zones", new androidx.room.c.f.a_2("adjacent_zones", "INTEGER", true, 0, null, 1));
                tickets.put("number_of_zones", new androidx.room.c.f.a_2("number_of_zones", "INTEGER", true, 0, null, 1));
                tickets.put("valid_all_zones", new androidx.room.c.f.a_2("valid_all_zones", "INTEGER", true, 0, null, 1));
                tickets.put("zones", new androidx.room.c.f.a_2("zones", "TEXT", true, 0, null, 1));
                tickets.put("needed_associated_zones", new androidx.room.c.f.a_2("needed_associated_zones", "TEXT", true, 0, null, 1));
                tickets.put("valid_area", new androidx.room.c.f.a_2("valid_area", "TEXT", true, 0, null, 1));
                tickets.put("price_text", new androidx.room.c.f.a_2("price_text", "TEXT", true, 0, null, 1));
                tickets.put("payment_text", new androidx.room.c.f.a_2("payment_text", "TEXT", true, 0, null, 1));
                tickets.put("valid_restrictions", new androidx.room.c.f.a_2("valid_restrictions", "TEXT", true, 0, null, 1));
                tickets.put("owner_name", new androidx.room.c.f.a_2("owner_name", "TEXT", true, 0, null, 1));
                // The third argument mirrors NOT NULL. birth_date and last_date_to_stop_renewal
                // are the only nullable columns of tickets, so they alone pass false.
                tickets.put("birth_date", new androidx.room.c.f.a_2("birth_date", "INTEGER", false, 0, null, 1));
                tickets.put("allow_cancel", new androidx.room.c.f.a_2("allow_cancel", "INTEGER", true, 0, null, 1));
                tickets.put("allow_change_start_date", new androidx.room.c.f.a_2("allow_change_start_date", "INTEGER", true, 0, null, 1));
                tickets.put("allow_purchase_similar", new androidx.room.c.f.a_2("allow_purchase_similar", "INTEGER", true, 0, null, 1));
                tickets.put("last_date_to_stop_renewal", new androidx.room.c.f.a_2("last_date_to_stop_renewal", "INTEGER", false, 0, null, 1));
                // No table declares foreign keys, so every foreignKeys set is empty. The DELETE
                // order in e() therefore does not matter.
                HashSet<androidx.room.c.f.b_2> foreignKeys = new HashSet<>(0);
                HashSet<androidx.room.c.f.d> indices = new HashSet<>(2);
                // Each expected index must match its CREATE INDEX statement by name, uniqueness
                // and column list. The unique flag here corresponds to CREATE UNIQUE INDEX on
                // order_id.
                indices.add(new androidx.room.c.f.d("index_tickets_order_id", true, Arrays.asList("order_id"), Arrays.asList("ASC")));
                indices.add(new androidx.room.c.f.d("index_tickets_product_template_id", false, Arrays.asList("product_template_id"), Arrays.asList("ASC")));
                androidx.room.c.f _info = new androidx.room.c.f("tickets", tickets, foreignKeys, indices);
                androidx.room.c.f _existing = androidx.room.c.f.a(db, "tickets");
                // Validation stops at the first table that differs, so later tables are not
                // checked in that pass. The message names the entity class and prints the expected
                // and found descriptions for comparison.
                if (!_info.equals(_existing)) {
                    return new v.b_2(false, "tickets(no.calvadex.mobile.model.room.Ticket).\n Expected:\n" + _info + "\n Found:\n" + _existing);
                }
                HashMap<String, androidx.room.c.f.a_2> ticket_profiles = new HashMap<>(5);
                ticket_profiles.put("_id", new androidx.room.c.f.a_2("_id", "INTEGER", true, 1, null, 1));
                ticket_profiles.put("ticket_id", new androidx.room.c.f.a_2("ticket_id", "INTEGER", true, 0, null, 1));
                ticket_profiles.put("profile_id", new androidx.room.c.f.a_2("profile_id", "INTEGER", true, 0, null, 1));
                ticket_profiles.put("count", new androidx.room.c.f.a_2("count", "INTEGER", true, 0, null, 1));
                ticket_profiles.put("product_id", new androidx.room.c.f.a_2("product_id", "INTEGER", true, 0, null, 1));
                HashSet<androidx.room.c.f.b_2> foreignKeys2 = new HashSet<>(0);
                HashSet<androidx.room.c.f.d> indices2 = new HashSet<>(0);
                androidx.room.c.f _info2 = new androidx.room.c.f("ticket_profiles", ticket_profiles, foreignKeys2, indices2);
                androidx.room.c.f _existing2 = androidx.room.c.f.a(db, "ticket_profiles");
                if (!_info2.equals(_existing2)) {
                    return new v.b_2(false, "ticket_profiles(no.calvadex.mobile.model.room.TicketProfile).\n Expected:\n" + _info2 + "\n Found:\n" + _existing2);
                }
                HashMap<String, androidx.room.c.f.a_2> tickets_data = new HashMap<>(5);
                tickets_data.put("_id", new androidx.room.c.f.a_2("_id", "INTEGER", true, 1, null, 1));
                tickets_data.put("version", new androidx.room.c.f.a_2("version", "INTEGER", true, 0, null, 1));
                tickets_data.put("data", new androidx.room.c.f.a_2("data", "TEXT", true, 0, null, 1));
                tickets_data.put("qr_code", new androidx.room.c.f.a_2("qr_code", "TEXT", true, 0, null, 1));
                tickets_data.put("animation", new androidx.room.c.f.a_2("animation", "TEXT", true, 0, null, 1));
                HashSet<androidx.room.c.f.b_2> foreignKeys3 = new HashSet<>(0);
                HashSet<androidx.room.c.f.d> indices3 = new HashSet<>(0);
                androidx.room.c.f _info3 = new androidx.room.c.f("tickets_data", tickets_data, foreignKeys3, indices3);
                androidx.room.c.f _existing3 = androidx.room.c.f.a(db, "tickets_data");
                if (!_info3.equals(_existing3)) {
                    return new v.b_2(false, "tickets_data(no.calvadex.mobile.model.room.SecureTicket).\n Expected:\n" + _info3 + "\n Found:\n" + _existing3);
                }
                // 24 puts follow, one per column of the pickup_codes CREATE statement.
                HashMap<String, androidx.room.c.f.a_2> pickup_codes = new HashMap<>(24);
                pickup_codes.put("_id", new androidx.room.c.f.a_2("_id", "INTEGER", true, 1, null, 1));
                pickup_codes.put("pickup_code", new androidx.room.c.f.a_2("pickup_code", "TEXT", true, 0, null, 1));
                pickup_codes.put("picked_up", new androidx.room.c.f.a_2("picked_up", "INTEGER", true, 0, null, 1));
                pickup_codes.put("pickup_url", new androidx.room.c.f.a_2("pickup_url", "TEXT", true, 0, null, 1));
                pickup_codes.put("order_id", new androidx.room.c.f.a_2("order_id", "INTEGER", true, 0, null, 1));
                pickup_codes.put("order_type", new androidx.room.c.f.a_2("order_type", "INTEGER", true, 0, null, 1));
                pickup_codes.put("name", new androidx.room.c.f.a_2("name", "TEXT", true, 0, null, 1));
                pickup_codes.put("product_id", new androidx.room.c.f.a_2("product_id", "INTEGER", true, 0, null, 1));
                pickup_codes.put("product_template_id", new androidx.room.c.f.a_2("product_template_id", "INTEGER", true, 0, null, 1));
                pickup_codes.put("action_id", new androidx.room.c.f.a_2("action_id", "INTEGER", true, 0, null, 1));
                pickup_codes.put("exclude_suggestion", new androidx.room.c.f.a_2("exclude_suggestion", "INTEGER", true, 0, null, 1));
                pickup_codes.put("purchased", new androidx.room.c.f.a_2("purchased", "INTEGER", true, 0, null, 1));
                pickup_codes.put("cancelled", new androidx.room.c.f.a_2("cancelled", "INTEGER", true, 0, null, 1));
                pickup_codes.put("zone_type", new androidx.room.c.f.a_2("zone_type", "INTEGER", true, 0, null, 1));
                pickup_codes.put("from_zone", new androidx.room.c.f.a_2("from_zone", "TEXT", true, 0, null, 1));
                pickup_codes.put("via_zone", new androidx.room.c.f.a_2("via_zone", "TEXT", true, 0, null, 1));
                pickup_codes.put("to_zone", new androidx.room.c.f.a_2("to_zone", "TEXT", true, 0, null, 1));
                pickup_codes.put("adjacent_zones", new androidx.room.c.f.a_2("adjacent_zones", "INTEGER", true, 0, null, 1));
                pickup_codes.put("number_of_zones", new androidx.room.c.f.a_2("number_of_zones", "INTEGER", true, 0, null, 1));
                pickup_codes.put("valid_all_zones", new androidx.room.c.f.a_2("valid_all_zones", "INTEGER", true, 0, null, 1));
                pickup_codes.put("zones", new androidx.room.c.f.a_2("zones", "TEXT", true, 0, null, 1));
                pickup_codes.put("valid_area", new androidx.room.c.f.a_2("valid_area", "TEXT", true, 0, null, 1));
                pickup_codes.put("price_text", new androidx.room.c.f.a_2("price_text", "TEXT", true, 0, null, 1));
                pickup_codes.put("payment_text", new androidx.room.c.f.a_2("payment_text", "TEXT", true, 0, null, 1));
                HashSet<androidx.room.c.f.b_2> foreignKeys4 = new HashSet<>(0);
                HashSet<androidx.room.c.f.d> indices4 = new HashSet<>(2);
                indices4.add(new androidx.room.c.f.d("index_pickup_codes_order_id", true, Arrays.asList("order_id"), Arrays.asList("ASC")));
                indices4.add(new androidx.room.c.f.d("index_pickup_codes_product_template_id", false, Arrays.asList("product_template_id"), Arrays.asList("ASC")));
                androidx.room.c.f _info4 = new androidx.room.c.f("pickup_codes", pickup_codes, foreignKeys4, indices4);
                androidx.room.c.f _existing4 = androidx.room.c.f.a(db, "pickup_codes");
                if (!_info4.equals(_existing4)) {
                    return new v.b_2(false, "pickup_codes(no.calvadex.mobile.model.room.PickupCode).\n Expected:\n" + _info4 + "\n Found:\n" + _existing4);
                }
                HashMap<String, androidx.room.c.f.a_2> pickup_code_profiles = new HashMap<>(5);
                pickup_code_profiles.put("_id", new androidx.room.c.f.a_2("_id", "INTEGER", true, 1, null, 1));
                pickup_code_profiles.put("pickup_code_id", new androidx.room.c.f.a_2("pickup_code_id", "INTEGER", true, 0, null, 1));
                pickup_code_profiles.put("profile_id", new androidx.room.c.f.a_2("profile_id", "INTEGER", true, 0, null, 1));
                pickup_code_profiles.put("count", new androidx.room.c.f.a_2("count", "INTEGER", true, 0, null, 1));
                pickup_code_profiles.put("product_id", new androidx.room.c.f.a_2("product_id", "INTEGER", true, 0, null, 1));
                HashSet<androidx.room.c.f.b_2> foreignKeys5 = new HashSet<>(0);
                HashSet<androidx.room.c.f.d> indices5 = new HashSet<>(0);
                androidx.room.c.f _info5 = new androidx.room.c.f("pickup_code_profiles", pickup_code_profiles, foreignKeys5, indices5);
                androidx.room.c.f _existing5 = androidx.room.c.f.a(db, "pickup_code_profiles");
                if (!_info5.equals(_existing5)) {
                    return new v.b_2(false, "pickup_code_profiles(no.calvadex.mobile.model.room.PickupCodeProfile).\n Expected:\n" + _info5 + "\n Found:\n" + _existing5);
                }
                // Nine columns. color and text_color are the nullable ones, matching the CREATE
                // statement.
                HashMap<String, androidx.room.c.f.a_2> realtime_favorites = new HashMap<>(9);
                // The fourth argument is the column's position in the primary key. Here stop_id=1,
                // line_id=2 and destination=3 follow the order of the PRIMARY KEY clause in the
                // CREATE statement, and a non-key column uses 0.
                realtime_favorites.put("stop_id", new androidx.room.c.f.a_2("stop_id", "TEXT", true, 1, null, 1));
                realtime_favorites.put("stop_name", new androidx.room.c.f.a_2("stop_name", "TEXT", true, 0, null, 1));
                realtime_favorites.put("line_id", new androidx.room.c.f.a_2("line_id", "TEXT", true, 2, null, 1));
                realtime_favorites.put("line_name", new androidx.room.c.f.a_2("line_name", "TEXT", true, 0, null, 1));
                realtime_favorites.put("destination", new androidx.room.c.f.a_2("destination", "TEXT", true, 3, null, 1));
                realtime_favorites.put("color", new androidx.room.c.f.a_2("color", "TEXT", false, 0, null, 1));
                realtime_favorites.put("text_color", new androidx.room.c.f.a_2("text_color", "TEXT", false, 0, null, 1));
                realtime_favorites.put("latitude", new androidx.room.c.f.a_2("latitude", "TEXT", true, 0, null, 1));
                realtime_favorites.put("longitude", new androidx.room.c.f.a_2("longitude", "TEXT", true, 0, null, 1));
                HashSet<androidx.room.c.f.b_2> foreignKeys6 = new HashSet<>(0);
                HashSet<androidx.room.c.f.d> indices6 = new HashSet<>(0);
                androidx.room.c.f _info6 = new androidx.room.c.f("realtime_favorites", realtime_favorites, foreignKeys6, indices6);
                androidx.room.c.f _existing6 = androidx.room.c.f.a(db, "realtime_favorites");
                if (!_info6.equals(_existing6)) {
                    return new v.b_2(false, "realtime_favorites(no.calvadex.mobile.model.room.RealtimeFavorite).\n Expected:\n" + _info6 + "\n Found:\n" + _existing6);
                }
                // This is reached only when all six tables matched their expected descriptions.
                return new v.b_2(true, null);
            }
        }, "3add5212427af8fcda33e86c830e6928", "055e2997259038508444ca00f0fe22a4");
        androidx.i.a.c_2.b_2.a_2 configBuilder = androidx.i.a.c_2.b_2.a(config.b);
        configBuilder.b = config.c;
        // The callback set here is the object holding the create, drop, open and validation steps
        // above, so those run through this configuration.
        configBuilder.c = openHelperCallback;
        androidx.i.a.c_2.b_2 openHelperConfig = configBuilder.a();
        return config.a.a(openHelperConfig);
    }

    @Override
    public final l b() {
        HashMap<String, String> shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        // These are the same six table names the schema creates. A table added to the CREATE step
        // also has to be listed here, in the drop step, in validation and in e().
        return new l(this, shadowTablesMap, viewTables, "tickets", "ticket_profiles", "tickets_data", "pickup_codes", "pickup_code_profiles", "realtime_favorites");
    }

    // Deletes every row from all tables, then checkpoints the WAL and vacuums outside a transaction.
    @Override
    public final void e() {
        // The DELETEs run after super.i() and before super.k(). super.j() is in the finally block,
        // so it runs even if a DELETE throws.
        super.g();
        androidx.i.a.b_2 db = d_4.b();
        try {
            super.i();
            // All six tables are cleared, including realtime_favorites. The tables stay in place;
            // only their rows go.
            db.c("DELETE FROM `tickets`");
            db.c("DELETE FROM `ticket_profiles`");
            db.c("DELETE FROM `tickets_data`");
            db.c("DELETE FROM `pickup_codes`");
            db.c("DELETE FROM `pickup_code_profiles`");
            db.c("DELETE FROM `realtime_favorites`");
            super.k();
        } finally {
            super.j();
            db.b("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it runs only after super.j() and only
            // when db.f() returns false.
            if (!db.f()) {
                db.c("VACUUM");
            }
        }
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> c() {
        HashMap<Class<?>, List<Class<?>>> map = new HashMap<>();
        // The key is the DAO interface and the value lists the converters of the class that
        // favoriteItemDao() builds. TicketPickupDao is used for both, so the two must change
        // together.
        map.put(FavoriteItemDao.class, TicketPickupDao.getRequiredConverters());
        map.put(TicketDao.class, TicketDaoImpl.getRequiredConverters());
        map.put(PickupCodeDao.class, PickupCodeDaoImpl.getRequiredConverters());
        map.put(RealtimeFavoriteDao.class, RealtimeFavoriteDaoImpl.getRequiredConverters());
        return map;
    }

    @Override
    public final Set<Class<? extends androidx.room.a.a_2>> d() {
        // No auto-migration specs are declared, so an empty set is returned.
        return new HashSet<>();
    }

    @Override
    public final List<androidx.room.a.b_2> a() {
        // A zero-length array gives an empty list.
        return Arrays.asList(new androidx.room.a.b_2[0]);
    }

    @Override
    public final FavoriteItemDao favoriteItemDao() {
        // This is a fast path without a lock. The field is volatile, so a fully built DAO is
        // visible once it is non-null.
        if (this.ticketDao != null) {
            return this.ticketDao;
        }
        // Checking again under the lock means two racing threads still create at most one
        // TicketPickupDao per database instance.
        synchronized (this) {
            if (this.ticketDao == null) {
                this.ticketDao = new TicketPickupDao(this);
            }
        }
        return this.ticketDao;
    }

    @Override
    public final TicketDao ticketDao() {
        // Same double-checked pattern. This field holds the TicketDao, backed by TicketDaoImpl.
        if (this.realtimeFavoriteDao != null) {
            return this.realtimeFavoriteDao;
        }
        synchronized (this) {
            if (this.realtimeFavoriteDao == null) {
                this.realtimeFavoriteDao = new TicketDaoImpl(this);
            }
        }
        return this.realtimeFavoriteDao;
    }

    @Override
    public final PickupCodeDao pickupCodeDao() {
        // Same double-checked pattern. At most one PickupCodeDaoImpl is created per database
        // instance.
        if (this.pickupCodeDao != null) {
            return this.pickupCodeDao;
        }
        synchronized (this) {
            if (this.pickupCodeDao == null) {
                this.pickupCodeDao = new PickupCodeDaoImpl(this);
            }
        }
        return this.pickupCodeDao;
    }

    @Override
    public final RealtimeFavoriteDao realtimeFavoriteDao() {
        // Same double-checked pattern. This field holds the RealtimeFavoriteDao, backed by
        // RealtimeFavoriteDaoImpl.
        if (this.pickupCodeProfileDao != null) {
            return this.pickupCodeProfileDao;
        }
        synchronized (this) {
            if (this.pickupCodeProfileDao == null) {
                this.pickupCodeProfileDao = new RealtimeFavoriteDaoImpl(this);
            }
        }
        return this.pickupCodeProfileDao;
    }
}
