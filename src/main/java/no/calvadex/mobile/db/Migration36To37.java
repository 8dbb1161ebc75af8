/*
 * Sets exclude_suggestion to 1 in both tables, with the same filter in each.
 */
package no.calvadex.mobile.db;

import androidx.sqlite.db.SupportSQLiteDatabase;

public final class Migration36To37 extends BaseMigration {
    Migration36To37(MigrationCallback callback) {
        super(36, 37, callback);
    }

    @Override
    public void runMigration(SupportSQLiteDatabase db) {
        // All three conditions must hold. The product template must be 5701, the trip must start
        // and end in the same zone, and that zone must be in the listed set. The leading and
        // trailing whitespace in the SQL text has no effect.
        db.execSQL(
            "\n                UPDATE tickets SET exclude_suggestion = 1\n"
                + "                    WHERE product_template_id in (5701)\n"
                + "                    AND from_zone = to_zone \n"
                + "                    AND from_zone in ('Drammen','Kongsberg','Lier','Svelvik','Nedre Eiker','Øvre Eiker')\n"
                + "                "
        );
        db.execSQL(
            "\n                UPDATE pickup_codes SET exclude_suggestion = 1\n"
                + "                    WHERE product_template_id in (5701)\n"
                + "                    AND from_zone = to_zone \n"
                + "                    AND from_zone in ('Drammen','Kongsberg','Lier','Svelvik','Nedre Eiker','Øvre Eiker')\n"
                + "                "
        );
    }

}
