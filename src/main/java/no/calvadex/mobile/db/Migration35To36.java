/*
 * Flags pickup_codes and tickets rows whose from_zone or to_zone is 'Høvik' as excluded from
 * suggestions. It then expires the 'rs' and 'rz' cache entries with a shared timestamp in seconds
 * and version '0'.
 */
package no.calvadex.mobile.db;

import androidx.sqlite.db.SupportSQLiteDatabase;

public final class Migration35To36 extends BaseMigration {
    Migration35To36(MigrationCallback callback) {
        super(35, 36, callback);
    }

    @Override
    public void runMigration(SupportSQLiteDatabase db) {
        // Two single-column statements act as an OR. Rows already flagged simply stay at 1.
        db.execSQL("UPDATE tickets SET exclude_suggestion = 1 WHERE from_zone in ('Høvik')");
        db.execSQL("UPDATE tickets SET exclude_suggestion = 1 WHERE to_zone in ('Høvik')");
        db.execSQL("UPDATE pickup_codes SET exclude_suggestion = 1 WHERE from_zone in ('Høvik')");
        db.execSQL("UPDATE pickup_codes SET exclude_suggestion = 1 WHERE to_zone in ('Høvik')");

        long time = System.currentTimeMillis();
        db.execSQL("UPDATE cache SET expiration = " + (time / 1000) + ", version = '0' WHERE type_key = 'rs'");
        db.execSQL("UPDATE cache SET expiration = " + (time / 1000) + ", version = '0' WHERE type_key = 'rz'");
    }
}
