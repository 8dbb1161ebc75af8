/*
 * Removes one stored UI preference, rebuilds pickup_codes with a fixed column set and a unique
 * order_id index, then flags rows in a set of zones as excluded from suggestions. The step ends by
 * expiring the 'rs' and 'rz' cache entries. The rebuild follows SQLite's rename, create, copy and
 * drop pattern, because ALTER TABLE cannot change constraints in place.
 */
package no.calvadex.mobile.db;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;

public final class Migration32To33 extends BaseMigration {
    private final Context context;

    Migration32To33(MigrationCallback callback, Context context) {
        super(32, 33, callback);
        this.context = context;
    }

    @Override
    public void runMigration(SupportSQLiteDatabase db) {
        // The file name is the package name plus "_preferences", opened with mode flag 4 as
        // passed. apply writes asynchronously.
        context.getSharedPreferences(context.getPackageName() + "_preferences", 4)
            .edit()
            .remove("PickupCodeRecipient.LastUsedTabIndex")
            .apply();


        db.execSQL("DROP TABLE IF EXISTS pickup_code_contact");
        db.execSQL("ALTER TABLE pickup_codes RENAME TO pickup_codes_old");
        // A renamed table keeps its indexes under their old names. Without these drops, the CREATE
        // INDEX IF NOT EXISTS lines below would see those names and skip building indexes on the
        // new table.
        db.execSQL("DROP INDEX IF EXISTS index_pickup_codes_order_id");
        db.execSQL("DROP INDEX IF EXISTS index_pickup_codes_product_template_id");
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS pickup_codes (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "pickup_code TEXT NOT NULL, picked_up INTEGER NOT NULL, pickup_url TEXT NOT NULL, order_id INTEGER NOT NULL, order_type INTEGER NOT NULL, " +
                    "name TEXT NOT NULL, product_id INTEGER NOT NULL, product_template_id INTEGER NOT NULL, action_id INTEGER NOT NULL, exclude_suggestion INTEGER NOT NULL, purchased INTEGER NOT NULL, cancelled INTEGER NOT NULL, " +
                    "zone_type INTEGER NOT NULL, from_zone TEXT NOT NULL, via_zone TEXT NOT NULL, to_zone TEXT NOT NULL, adjacent_zones INTEGER NOT NULL, number_of_zones INTEGER NOT NULL, " +
                    "valid_all_zones INTEGER NOT NULL, zones TEXT NOT NULL, valid_area TEXT NOT NULL, " +
                    "price_text TEXT NOT NULL, payment_text TEXT NOT NULL)"
        );
        // The index is UNIQUE, so duplicate order_id values in the old rows make the copy below
        // fail. That error surfaces as a WrappedException.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_pickup_codes_order_id ON pickup_codes (order_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_pickup_codes_product_template_id ON pickup_codes (product_template_id)");

        // INSERT has no column list, so the SELECT order must match the CREATE order exactly. Old
        // columns not listed here are dropped.
        db.execSQL(
            "INSERT INTO pickup_codes SELECT _id, pickup_code, picked_up, pickup_url, order_id, order_type, " +
                    "name, product_id, product_template_id, action_id, exclude_suggestion, purchased, cancelled, " +
                    "zone_type, from_zone, via_zone, to_zone, adjacent_zones, number_of_zones, " +
                    "valid_all_zones, zones, valid_area, " +
                    "price_text, payment_text FROM pickup_codes_old"
        );

        // The old table is dropped only after the copy succeeds.
        db.execSQL("DROP TABLE pickup_codes_old");
        // A row matches when either its from_zone or its to_zone is in the set. The two statements
        // together act as an OR.
        db.execSQL("UPDATE tickets SET exclude_suggestion = 1 WHERE from_zone in ('Songdalen', 'Søgne', 'Mandal', 'Audnedal', 'Marnadal')");
        db.execSQL("UPDATE tickets SET exclude_suggestion = 1 WHERE to_zone in ('Songdalen', 'Søgne', 'Mandal', 'Audnedal', 'Marnadal')");
        db.execSQL("UPDATE pickup_codes SET exclude_suggestion = 1 WHERE from_zone in ('Songdalen', 'Søgne', 'Mandal', 'Audnedal', 'Marnadal')");
        db.execSQL("UPDATE pickup_codes SET exclude_suggestion = 1 WHERE to_zone in ('Songdalen', 'Søgne', 'Mandal', 'Audnedal', 'Marnadal')");


        // One timestamp is read once, so both cache entries get the same expiration.
        long time = System.currentTimeMillis();
        db.execSQL("UPDATE cache SET expiration = " + (time / 1000) + ", version = '0' WHERE type_key = 'rs'");
        db.execSQL("UPDATE cache SET expiration = " + (time / 1000) + ", version = '0' WHERE type_key = 'rz'");
    }
}
