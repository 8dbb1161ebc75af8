/*
 * Defines the Room database implementation behind AppDatabase: it creates, validates and opens an
 * SQLite schema of six tables, clears their rows on request, and hands out one shared instance of
 * each DAO. Room calls createOpenHelper() and createInvalidationTracker() while setting up the
 * database. The open helper's delegate then creates the tables on a fresh database, checks them
 * against the expected layout, and on open stores the connection and starts invalidation tracking
 * before user callbacks run. The four DAO getters each build their DAO lazily with this database
 * as argument and cache it in a volatile field, so repeated calls return the same object.
 */
package no.calvadex.mobile.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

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

/**
 * Implements the abstract hooks of AppDatabase and RoomDatabase. The table list is spelled out
 * separately in creation, dropping, validation, invalidation tracking and clearing, and these
 * copies must stay in step.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Cache for the FavoriteItemDao that purchaseDao() builds as a TicketPickupDao. It is volatile
     * so that a thread reading it outside the lock sees a fully constructed object.
     */
    private volatile FavoriteItemDao ticketDao;
    /**
     * Cache for the TicketDao that productDao() builds as a TicketDaoImpl. It is filled at most
     * once, under the lock on this.
     */
    private volatile TicketDao realtimeFavoriteDao;
    /**
     * Cache for the PickupCodeDao returned by ticketDao(). It is built as a PickupCodeDaoImpl.
     */
    private volatile PickupCodeDao pickupCodeDao;
    /**
     * Cache for the RealtimeFavoriteDao returned by favoriteDao(). It is built as a
     * RealtimeFavoriteDaoImpl.
     */
    private volatile RealtimeFavoriteDao pickupCodeProfileDao;

    // Builds the open helper that creates, opens and validates the schema.
    @Override
    protected final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The delegate takes the number 37 as its version argument. The first hash string passed
        // after the delegate is the same value that createAllTables writes into room_master_table,
        // which lets the open helper compare the stored identity against it.
        RoomOpenHelper openHelperCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(37) {
            @Override
            protected final void createAllTables(SupportSQLiteDatabase db) {
                // IF NOT EXISTS makes a repeated create a no-op for tables that already exist.
                // Only birth_date and last_date_to_stop_renewal may hold NULL, and validation
                // below marks exactly those two columns as not notNull.
                db.execSQL("CREATE TABLE IF NOT EXISTS `tickets` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order_id` INTEGER NOT NULL, `associated_order_id` INTEGER NOT NULL, `order_type` INTEGER NOT NULL, `name` TEXT NOT NULL, `product_id` INTEGER NOT NULL, `product_template_id` INTEGER NOT NULL, `action_id` INTEGER NOT NULL, `exclude_suggestion` INTEGER NOT NULL, `valid_start` INTEGER NOT NULL, `valid_end` INTEGER NOT NULL, `purchased` INTEGER NOT NULL, `cancelled` INTEGER NOT NULL, `reconstructed` INTEGER NOT NULL, `qr_code_start` INTEGER NOT NULL, `qr_code_end` INTEGER NOT NULL, `animation_start` INTEGER NOT NULL, `animation_end` INTEGER NOT NULL, `latest_start_date` INTEGER NOT NULL, `refresh_date` INTEGER NOT NULL, `zone_type` INTEGER NOT NULL, `from_zone` TEXT NOT NULL, `via_zone` TEXT NOT NULL, `to_zone` TEXT NOT NULL, `adjacent_zones` INTEGER NOT NULL, `number_of_zones` INTEGER NOT NULL, `valid_all_zones` INTEGER NOT NULL, `zones` TEXT NOT NULL, `needed_associated_zones` TEXT NOT NULL, `valid_area` TEXT NOT NULL, `price_text` TEXT NOT NULL, `payment_text` TEXT NOT NULL, `valid_restrictions` TEXT NOT NULL, `owner_name` TEXT NOT NULL, `birth_date` INTEGER, `allow_cancel` INTEGER NOT NULL, `allow_change_start_date` INTEGER NOT NULL, `allow_purchase_similar` INTEGER NOT NULL, `last_date_to_stop_renewal` INTEGER)");
                // Unique on order_id, so a second tickets row with the same order_id violates the
                // index constraint. What happens then depends on the conflict strategy of the
                // inserting DAO.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tickets_order_id` ON `tickets` (`order_id`)");
                // Non-unique index on product_template_id, so many tickets may share one template
                // id and lookups by it can use the index.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_tickets_product_template_id` ON `tickets` (`product_template_id`)");
                // Links to a ticket only through the plain ticket_id column, with no foreign key
                // or index. Rows here are not removed automatically when their ticket is deleted.
                db.execSQL("CREATE TABLE IF NOT EXISTS `ticket_profiles` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ticket_id` INTEGER NOT NULL, `profile_id` INTEGER NOT NULL, `count` INTEGER NOT NULL, `product_id` INTEGER NOT NULL)");
                // Holds version, data, qr_code and animation text in their own table, separate
                // from the tickets row, and all of them are NOT NULL.
                db.execSQL("CREATE TABLE IF NOT EXISTS `tickets_data` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `version` INTEGER NOT NULL, `data` TEXT NOT NULL, `qr_code` TEXT NOT NULL, `animation` TEXT NOT NULL)");
                // Repeats many of the tickets columns but has no validity dates, owner or
                // permission flags. Instead it adds pickup_code, picked_up and pickup_url.
                db.execSQL("CREATE TABLE IF NOT EXISTS `pickup_codes` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pickup_code` TEXT NOT NULL, `picked_up` INTEGER NOT NULL, `pickup_url` TEXT NOT NULL, `order_id` INTEGER NOT NULL, `order_type` INTEGER NOT NULL, `name` TEXT NOT NULL, `product_id` INTEGER NOT NULL, `product_template_id` INTEGER NOT NULL, `action_id` INTEGER NOT NULL, `exclude_suggestion` INTEGER NOT NULL, `purchased` INTEGER NOT NULL, `cancelled` INTEGER NOT NULL, `zone_type` INTEGER NOT NULL, `from_zone` TEXT NOT NULL, `via_zone` TEXT NOT NULL, `to_zone` TEXT NOT NULL, `adjacent_zones` INTEGER NOT NULL, `number_of_zones` INTEGER NOT NULL, `valid_all_zones` INTEGER NOT NULL, `zones` TEXT NOT NULL, `valid_area` TEXT NOT NULL, `price_text` TEXT NOT NULL, `payment_text` TEXT NOT NULL)");
                // Same pair of indexes as on tickets: order_id is unique and product_template_id
                // is not.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pickup_codes_order_id` ON `pickup_codes` (`order_id`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_pickup_codes_product_template_id` ON `pickup_codes` (`product_template_id`)");
                // Refers to a pickup code only through pickup_code_id, again with no foreign key
                // or index.
                db.execSQL("CREATE TABLE IF NOT EXISTS `pickup_code_profiles` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pickup_code_id` INTEGER NOT NULL, `profile_id` INTEGER NOT NULL, `count` INTEGER NOT NULL, `product_id` INTEGER NOT NULL)");
                // The key is the triple (stop_id, line_id, destination). The same stop and line
                // with two destinations gives two rows, while repeating all three values
                // conflicts. color and text_color are the only nullable columns.
                db.execSQL("CREATE TABLE IF NOT EXISTS `realtime_favorites` (`stop_id` TEXT NOT NULL, `stop_name` TEXT NOT NULL, `line_id` TEXT NOT NULL, `line_name` TEXT NOT NULL, `destination` TEXT NOT NULL, `color` TEXT, `text_color` TEXT, `latitude` TEXT NOT NULL, `longitude` TEXT NOT NULL, PRIMARY KEY(`stop_id`, `line_id`, `destination`))");
                // room_master_table is created last. It uses a fixed row id so that INSERT OR
                // REPLACE always overwrites one single row rather than adding more.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3add5212427af8fcda33e86c830e6928')");
            }

            @Override
            protected final void dropAllTables(SupportSQLiteDatabase db) {
                // Drops the six tables in the same order they are created. With no foreign keys
                // the order does not affect whether a drop succeeds.
                db.execSQL("DROP TABLE IF EXISTS `tickets`");
                db.execSQL("DROP TABLE IF EXISTS `ticket_profiles`");
                db.execSQL("DROP TABLE IF EXISTS `tickets_data`");
                db.execSQL("DROP TABLE IF EXISTS `pickup_codes`");
                db.execSQL("DROP TABLE IF EXISTS `pickup_code_profiles`");
                db.execSQL("DROP TABLE IF EXISTS `realtime_favorites`");
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int mCallbacksSize = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < mCallbacksSize; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i);
                    }
                }
            }

            // Forwards db to onCreate(db) on every registered callback, in list order. Nothing is done
            // when the list is null.
            @Override
            protected final void onCreate(SupportSQLiteDatabase db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int mCallbacksSize = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < mCallbacksSize; i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onCreate(db);
                    }
                }
            }

            @Override
            protected final void onOpen(SupportSQLiteDatabase db) {
                // The database is stored and the invalidation tracker is set up before any registered callback runs,
                // so those callbacks come after both steps.
                AppDatabase_Impl.this.mDatabase = db;
                // Prepares the invalidation tracker on the connection just stored. This lets later
                // writes to the six tracked tables be reported to observers.
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int mCallbacksSize = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < mCallbacksSize; i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onOpen(db);
                    }
                }
            }

            @Override
            protected final void onPreMigrate(SupportSQLiteDatabase db) {
                // Delegates to Room's DBUtil to remove its FTS sync triggers before any migration
                // step touches the schema.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            protected final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Builds the expected tickets layout, keyed by column name. The capacity 39 equals
                // the number of columns in the CREATE statement. Each Column takes its name,
                // declared type, notNull flag, position in the primary key (0 = not part of it),
                // default value and a source marker.
                HashMap<String, TableInfo.Column> tickets = new HashMap<>(39);
                // Primary key position 1 marks _id as the sole key column, matching INTEGER
                // PRIMARY KEY AUTOINCREMENT.
                tickets.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                tickets.put("order_id", new TableInfo.Column("order_id", "INTEGER", true, 0, null, 1));
                tickets.put("associated_order_id", new TableInfo.Column("associated_order_id", "INTEGER", true, 0, null, 1));
                tickets.put("order_type", new TableInfo.Column("order_type", "INTEGER", true, 0, null, 1));
                tickets.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                tickets.put("product_id", new TableInfo.Column("product_id", "INTEGER", true, 0, null, 1));
                tickets.put("product_template_id", new TableInfo.Column("product_template_id", "INTEGER", true, 0, null, 1));
                tickets.put("action_id", new TableInfo.Column("action_id", "INTEGER", true, 0, null, 1));
                tickets.put("exclude_suggestion", new TableInfo.Column("exclude_suggestion", "INTEGER", true, 0, null, 1));
                tickets.put("valid_start", new TableInfo.Column("valid_start", "INTEGER", true, 0, null, 1));
                tickets.put("valid_end", new TableInfo.Column("valid_end", "INTEGER", true, 0, null, 1));
                tickets.put("purchased", new TableInfo.Column("purchased", "INTEGER", true, 0, null, 1));
                tickets.put("cancelled", new TableInfo.Column("cancelled", "INTEGER", true, 0, null, 1));
                tickets.put("reconstructed", new TableInfo.Column("reconstructed", "INTEGER", true, 0, null, 1));
                tickets.put("qr_code_start", new TableInfo.Column("qr_code_start", "INTEGER", true, 0, null, 1));
                tickets.put("qr_code_end", new TableInfo.Column("qr_code_end", "INTEGER", true, 0, null, 1));
                tickets.put("animation_start", new TableInfo.Column("animation_start", "INTEGER", true, 0, null, 1));
                tickets.put("animation_end", new TableInfo.Column("animation_end", "INTEGER", true, 0, null, 1));
                tickets.put("latest_start_date", new TableInfo.Column("latest_start_date", "INTEGER", true, 0, null, 1));
                tickets.put("refresh_date", new TableInfo.Column("refresh_date", "INTEGER", true, 0, null, 1));
                tickets.put("zone_type", new TableInfo.Column("zone_type", "INTEGER", true, 0, null, 1));
                tickets.put("from_zone", new TableInfo.Column("from_zone", "TEXT", true, 0, null, 1));
                tickets.put("via_zone", new TableInfo.Column("via_zone", "TEXT", true, 0, null, 1));
                tickets.put("to_zone", new TableInfo.Column("to_zone", "TEXT", true, 0, null, 1));
                tickets.put("adjacent_zones", new TableInfo.Column("adjacent_zones", "INTEGER", true, 0, null, 1));
                tickets.put("number_of_zones", new TableInfo.Column("number_of_zones", "INTEGER", true, 0, null, 1));
                tickets.put("valid_all_zones", new TableInfo.Column("valid_all_zones", "INTEGER", true, 0, null, 1));
                tickets.put("zones", new TableInfo.Column("zones", "TEXT", true, 0, null, 1));
                tickets.put("needed_associated_zones", new TableInfo.Column("needed_associated_zones", "TEXT", true, 0, null, 1));
                tickets.put("valid_area", new TableInfo.Column("valid_area", "TEXT", true, 0, null, 1));
                tickets.put("price_text", new TableInfo.Column("price_text", "TEXT", true, 0, null, 1));
                tickets.put("payment_text", new TableInfo.Column("payment_text", "TEXT", true, 0, null, 1));
                tickets.put("valid_restrictions", new TableInfo.Column("valid_restrictions", "TEXT", true, 0, null, 1));
                tickets.put("owner_name", new TableInfo.Column("owner_name", "TEXT", true, 0, null, 1));
                // notNull is false here because the CREATE statement leaves birth_date without NOT
                // NULL. Changing one side without the other makes validation fail.
                tickets.put("birth_date", new TableInfo.Column("birth_date", "INTEGER", false, 0, null, 1));
                tickets.put("allow_cancel", new TableInfo.Column("allow_cancel", "INTEGER", true, 0, null, 1));
                tickets.put("allow_change_start_date", new TableInfo.Column("allow_change_start_date", "INTEGER", true, 0, null, 1));
                tickets.put("allow_purchase_similar", new TableInfo.Column("allow_purchase_similar", "INTEGER", true, 0, null, 1));
                tickets.put("last_date_to_stop_renewal", new TableInfo.Column("last_date_to_stop_renewal", "INTEGER", false, 0, null, 1));
                // No table declares foreign keys, so every foreignKeys set is empty. The DELETE
                // order in clearAllTables() therefore does not matter.
                HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
                // Lists both tickets indexes by name, uniqueness and column list. TableInfo
                // equality includes indices, so a renamed or missing index counts as a mismatch.
                HashSet<TableInfo.Index> indices = new HashSet<>(2);
                indices.add(new TableInfo.Index("index_tickets_order_id", true, Arrays.asList("order_id")));
                indices.add(new TableInfo.Index("index_tickets_product_template_id", false, Arrays.asList("product_template_id")));
                // Compares the expected tickets layout with what TableInfo.read finds in the live
                // database.
                TableInfo _info = new TableInfo("tickets", tickets, foreignKeys, indices);
                TableInfo _existing = TableInfo.read(db, "tickets");
                // Checks stop at the first mismatching table, so a broken tickets table hides any
                // later problems.
                if (!_info.equals(_existing)) {
                    // The failure text names the table and entity class and prints both layouts,
                    // so a mismatch can be diagnosed from the message alone.
                    return new RoomOpenHelper.ValidationResult(false, "tickets(no.calvadex.mobile.model.room.Ticket).\n Expected:\n" + _info + "\n Found:\n" + _existing);
                }
                // ticket_profiles has five columns and no indexes, so both its foreign key and
                // index sets are empty.
                HashMap<String, TableInfo.Column> ticket_profiles = new HashMap<>(5);
                ticket_profiles.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                ticket_profiles.put("ticket_id", new TableInfo.Column("ticket_id", "INTEGER", true, 0, null, 1));
                ticket_profiles.put("profile_id", new TableInfo.Column("profile_id", "INTEGER", true, 0, null, 1));
                ticket_profiles.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, 1));
                ticket_profiles.put("product_id", new TableInfo.Column("product_id", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> foreignKeys2 = new HashSet<>(0);
                HashSet<TableInfo.Index> indices2 = new HashSet<>(0);
                TableInfo _info2 = new TableInfo("ticket_profiles", ticket_profiles, foreignKeys2, indices2);
                TableInfo _existing2 = TableInfo.read(db, "ticket_profiles");
                if (!_info2.equals(_existing2)) {
                    return new RoomOpenHelper.ValidationResult(false, "ticket_profiles(no.calvadex.mobile.model.room.TicketProfile).\n Expected:\n" + _info2 + "\n Found:\n" + _existing2);
                }
                // Expected layout for tickets_data: five NOT NULL columns with _id as the single
                // key column.
                HashMap<String, TableInfo.Column> tickets_data = new HashMap<>(5);
                tickets_data.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                tickets_data.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, 1));
                tickets_data.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, 1));
                tickets_data.put("qr_code", new TableInfo.Column("qr_code", "TEXT", true, 0, null, 1));
                tickets_data.put("animation", new TableInfo.Column("animation", "TEXT", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> foreignKeys3 = new HashSet<>(0);
                HashSet<TableInfo.Index> indices3 = new HashSet<>(0);
                TableInfo _info3 = new TableInfo("tickets_data", tickets_data, foreignKeys3, indices3);
                TableInfo _existing3 = TableInfo.read(db, "tickets_data");
                if (!_info3.equals(_existing3)) {
                    return new RoomOpenHelper.ValidationResult(false, "tickets_data(no.calvadex.mobile.model.room.SecureTicket).\n Expected:\n" + _info3 + "\n Found:\n" + _existing3);
                }
                // Capacity 24 matches the pickup_codes column count, from _id through
                // payment_text.
                HashMap<String, TableInfo.Column> pickup_codes = new HashMap<>(24);
                pickup_codes.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                pickup_codes.put("pickup_code", new TableInfo.Column("pickup_code", "TEXT", true, 0, null, 1));
                pickup_codes.put("picked_up", new TableInfo.Column("picked_up", "INTEGER", true, 0, null, 1));
                pickup_codes.put("pickup_url", new TableInfo.Column("pickup_url", "TEXT", true, 0, null, 1));
                pickup_codes.put("order_id", new TableInfo.Column("order_id", "INTEGER", true, 0, null, 1));
                pickup_codes.put("order_type", new TableInfo.Column("order_type", "INTEGER", true, 0, null, 1));
                pickup_codes.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                pickup_codes.put("product_id", new TableInfo.Column("product_id", "INTEGER", true, 0, null, 1));
                pickup_codes.put("product_template_id", new TableInfo.Column("product_template_id", "INTEGER", true, 0, null, 1));
                pickup_codes.put("action_id", new TableInfo.Column("action_id", "INTEGER", true, 0, null, 1));
                pickup_codes.put("exclude_suggestion", new TableInfo.Column("exclude_suggestion", "INTEGER", true, 0, null, 1));
                pickup_codes.put("purchased", new TableInfo.Column("purchased", "INTEGER", true, 0, null, 1));
                pickup_codes.put("cancelled", new TableInfo.Column("cancelled", "INTEGER", true, 0, null, 1));
                pickup_codes.put("zone_type", new TableInfo.Column("zone_type", "INTEGER", true, 0, null, 1));
                pickup_codes.put("from_zone", new TableInfo.Column("from_zone", "TEXT", true, 0, null, 1));
                pickup_codes.put("via_zone", new TableInfo.Column("via_zone", "TEXT", true, 0, null, 1));
                pickup_codes.put("to_zone", new TableInfo.Column("to_zone", "TEXT", true, 0, null, 1));
                pickup_codes.put("adjacent_zones", new TableInfo.Column("adjacent_zones", "INTEGER", true, 0, null, 1));
                pickup_codes.put("number_of_zones", new TableInfo.Column("number_of_zones", "INTEGER", true, 0, null, 1));
                pickup_codes.put("valid_all_zones", new TableInfo.Column("valid_all_zones", "INTEGER", true, 0, null, 1));
                pickup_codes.put("zones", new TableInfo.Column("zones", "TEXT", true, 0, null, 1));
                pickup_codes.put("valid_area", new TableInfo.Column("valid_area", "TEXT", true, 0, null, 1));
                pickup_codes.put("price_text", new TableInfo.Column("price_text", "TEXT", true, 0, null, 1));
                pickup_codes.put("payment_text", new TableInfo.Column("payment_text", "TEXT", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> foreignKeys4 = new HashSet<>(0);
                // The two pickup_codes indexes mirror those created right after the table.
                HashSet<TableInfo.Index> indices4 = new HashSet<>(2);
                indices4.add(new TableInfo.Index("index_pickup_codes_order_id", true, Arrays.asList("order_id")));
                indices4.add(new TableInfo.Index("index_pickup_codes_product_template_id", false, Arrays.asList("product_template_id")));
                TableInfo _info4 = new TableInfo("pickup_codes", pickup_codes, foreignKeys4, indices4);
                TableInfo _existing4 = TableInfo.read(db, "pickup_codes");
                if (!_info4.equals(_existing4)) {
                    return new RoomOpenHelper.ValidationResult(false, "pickup_codes(no.calvadex.mobile.model.room.PickupCode).\n Expected:\n" + _info4 + "\n Found:\n" + _existing4);
                }
                // pickup_code_profiles has the same shape as ticket_profiles, with pickup_code_id
                // in place of ticket_id.
                HashMap<String, TableInfo.Column> pickup_code_profiles = new HashMap<>(5);
                pickup_code_profiles.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                pickup_code_profiles.put("pickup_code_id", new TableInfo.Column("pickup_code_id", "INTEGER", true, 0, null, 1));
                pickup_code_profiles.put("profile_id", new TableInfo.Column("profile_id", "INTEGER", true, 0, null, 1));
                pickup_code_profiles.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, 1));
                pickup_code_profiles.put("product_id", new TableInfo.Column("product_id", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> foreignKeys5 = new HashSet<>(0);
                HashSet<TableInfo.Index> indices5 = new HashSet<>(0);
                TableInfo _info5 = new TableInfo("pickup_code_profiles", pickup_code_profiles, foreignKeys5, indices5);
                TableInfo _existing5 = TableInfo.read(db, "pickup_code_profiles");
                if (!_info5.equals(_existing5)) {
                    return new RoomOpenHelper.ValidationResult(false, "pickup_code_profiles(no.calvadex.mobile.model.room.PickupCodeProfile).\n Expected:\n" + _info5 + "\n Found:\n" + _existing5);
                }
                // Expected layout for the nine realtime_favorites columns, none of which is an _id
                // column.
                HashMap<String, TableInfo.Column> realtime_favorites = new HashMap<>(9);
                // Key positions 1, 2 and 3 on stop_id, line_id and destination follow the order of
                // PRIMARY KEY(stop_id, line_id, destination). Swapping two positions would
                // describe a different key and fail the comparison.
                realtime_favorites.put("stop_id", new TableInfo.Column("stop_id", "TEXT", true, 1, null, 1));
                realtime_favorites.put("stop_name", new TableInfo.Column("stop_name", "TEXT", true, 0, null, 1));
                realtime_favorites.put("line_id", new TableInfo.Column("line_id", "TEXT", true, 2, null, 1));
                realtime_favorites.put("line_name", new TableInfo.Column("line_name", "TEXT", true, 0, null, 1));
                realtime_favorites.put("destination", new TableInfo.Column("destination", "TEXT", true, 3, null, 1));
                // color and text_color are the two nullable columns, matching their missing NOT
                // NULL in the CREATE statement.
                realtime_favorites.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, 1));
                realtime_favorites.put("text_color", new TableInfo.Column("text_color", "TEXT", false, 0, null, 1));
                realtime_favorites.put("latitude", new TableInfo.Column("latitude", "TEXT", true, 0, null, 1));
                realtime_favorites.put("longitude", new TableInfo.Column("longitude", "TEXT", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> foreignKeys6 = new HashSet<>(0);
                HashSet<TableInfo.Index> indices6 = new HashSet<>(0);
                TableInfo _info6 = new TableInfo("realtime_favorites", realtime_favorites, foreignKeys6, indices6);
                TableInfo _existing6 = TableInfo.read(db, "realtime_favorites");
                if (!_info6.equals(_existing6)) {
                    return new RoomOpenHelper.ValidationResult(false, "realtime_favorites(no.calvadex.mobile.model.room.RealtimeFavorite).\n Expected:\n" + _info6 + "\n Found:\n" + _existing6);
                }
                // Success is returned only after all six tables have matched. The null message is
                // used only in the success case.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "3add5212427af8fcda33e86c830e6928", "055e2997259038508444ca00f0fe22a4");
        // Wraps the delegate-backed callback and the database name in a Configuration for the
        // factory supplied through config. Schema creation, validation and migration therefore run
        // through openHelperCallback whenever the helper opens the file.
        SupportSQLiteOpenHelper.Configuration.Builder configBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
        configBuilder.name(config.name);
        configBuilder.callback(openHelperCallback);
        SupportSQLiteOpenHelper.Configuration openHelperConfig = configBuilder.build();
        return config.sqliteOpenHelperFactory.create(openHelperConfig);
    }

    @Override
    protected final InvalidationTracker createInvalidationTracker() {
        // Both maps are empty: no table has a shadow table and no views are declared.
        HashMap<String, String> shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        // These are the same six table names the schema creates. A table added to the CREATE step
        // also has to be listed here, in the drop step, in validation and in clearAllTables().
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "tickets", "ticket_profiles", "tickets_data", "pickup_codes", "pickup_code_profiles", "realtime_favorites");
    }

    // Deletes every row from all tables, then checkpoints the WAL and vacuums outside a transaction.
    @Override
    public final void clearAllTables() {
        // Throws when called on the main thread, unless the RoomDatabase configuration allows
        // main-thread queries.
        super.assertNotMainThread();
        // Obtaining the writable database opens it, and may run creation or validation, before the
        // transaction starts.
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // The DELETEs run inside one transaction. If any of them throws, endTransaction in the
        // finally block runs without setTransactionSuccessful and rolls all of them back.
        try {
            super.beginTransaction();
            db.execSQL("DELETE FROM `tickets`");
            db.execSQL("DELETE FROM `ticket_profiles`");
            db.execSQL("DELETE FROM `tickets_data`");
            db.execSQL("DELETE FROM `pickup_codes`");
            db.execSQL("DELETE FROM `pickup_code_profiles`");
            db.execSQL("DELETE FROM `realtime_favorites`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs a full WAL checkpoint so deleted pages are written back to the main file before
            // VACUUM. The returned cursor is closed at once because only the side effect is
            // needed.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it runs only after super.j() and only
            // when db.inTransaction() returns false.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Maps each DAO interface to the converter classes its implementation reports through a static
     * getRequiredConverters(). FavoriteItemDao is paired with TicketPickupDao's list, the same
     * class that purchaseDao() builds.
     */
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> map = new HashMap<>();
        map.put(FavoriteItemDao.class, TicketPickupDao.getRequiredConverters());
        map.put(TicketDao.class, TicketDaoImpl.getRequiredConverters());
        map.put(PickupCodeDao.class, PickupCodeDaoImpl.getRequiredConverters());
        map.put(RealtimeFavoriteDao.class, RealtimeFavoriteDaoImpl.getRequiredConverters());
        return map;
    }

    /**
     * Returns a new empty set: no auto-migration specs are required.
     */
    public final Set<Class<?>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    /**
     * Wraps an empty array, so no auto migrations are registered.
     */
    public final List<Migration> getAutoMigrations() {
        return Arrays.asList(new Migration[0]);
    }

    /**
     * Double-checked lazy creation. The unlocked read returns the cached DAO without locking, and
     * the second check inside synchronized stops two racing threads from each building an
     * instance.
     */
    @Override
    public final FavoriteItemDao purchaseDao() {
        if (this.ticketDao != null) {
            return this.ticketDao;
        }
        synchronized (this) {
            // Rechecked under the lock because another thread may have assigned the field between
            // the first read and acquiring the lock.
            if (this.ticketDao == null) {
                this.ticketDao = new TicketPickupDao(this);
            }
        }
        return this.ticketDao;
    }

    /**
     * Same lazy pattern as purchaseDao(). Here the TicketDao is built as a TicketDaoImpl and
     * cached in realtimeFavoriteDao.
     */
    @Override
    public final TicketDao productDao() {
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

    /**
     * Returns a PickupCodeDao, built once as a PickupCodeDaoImpl and cached in pickupCodeDao,
     * using the same locking as the other getters.
     */
    @Override
    public final PickupCodeDao ticketDao() {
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

    /**
     * Returns the RealtimeFavoriteDao, built once as a RealtimeFavoriteDaoImpl and cached in
     * pickupCodeProfileDao. All four getters lock on this, so they also wait on each other's first
     * creation.
     */
    @Override
    public final RealtimeFavoriteDao favoriteDao() {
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
