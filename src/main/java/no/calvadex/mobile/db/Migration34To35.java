/*
 * Adds a deactivated_date column to product_templates. Because of DEFAULT 0, existing rows read as
 * 0 rather than NULL.
 */
package no.calvadex.mobile.db;

import androidx.sqlite.db.SupportSQLiteDatabase;

public final class Migration34To35 extends BaseMigration {
    Migration34To35(MigrationCallback callback) {
        super(34, 35, callback);
    }

    @Override
    public void runMigration(SupportSQLiteDatabase db) {
        db.execSQL("ALTER TABLE product_templates ADD COLUMN deactivated_date TIMESTAMP DEFAULT 0");
    }
}
