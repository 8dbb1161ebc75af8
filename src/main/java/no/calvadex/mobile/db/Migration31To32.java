/*
 * Adds a per-zone validity column to product_templates, forces the 'pr' cache entry to refresh,
 * and creates the realtime_favorites table.
 */
package no.calvadex.mobile.db;

import androidx.sqlite.db.SupportSQLiteDatabase;

public final class Migration31To32 extends BaseMigration {
    Migration31To32(MigrationCallback callback) {
        super(31, 32, callback);
    }

    @Override
    public void runMigration(SupportSQLiteDatabase db) {
        db.execSQL("ALTER TABLE product_templates ADD COLUMN valid_minutes_per_zone TEXT");
        // The new column starts as NULL on existing rows, so every row is filled with the literal
        // '[]'.
        db.execSQL("UPDATE product_templates SET valid_minutes_per_zone = '[]'");
        // Expiration is stored in seconds. For example, 12345 ms becomes 12, and version '0' marks
        // the cached entry as stale.
        db.execSQL("UPDATE cache SET expiration = " + (System.currentTimeMillis() / 1000) + ", version = '0' WHERE type_key = 'pr'");
        // A favorite is keyed by the stop, line and destination together, so the same stop and
        // line can be stored once per destination.
        db.execSQL("CREATE TABLE IF NOT EXISTS realtime_favorites (stop_id TEXT NOT NULL, stop_name TEXT NOT NULL, line_id TEXT NOT NULL, line_name TEXT NOT NULL, destination TEXT NOT NULL, color TEXT, text_color TEXT, latitude TEXT NOT NULL, longitude TEXT NOT NULL, PRIMARY KEY(stop_id, line_id, destination))");
    }
}
