/*
 * Removes leftover preference and database files from an external library without touching any
 * table. Two survey keys are removed from "backup_preference". The library's preferences are then
 * cleared and their XML file is deleted. Finally its database file and the -shm and -wal companion
 * files are deleted. Each cleanup block catches its own exceptions and only logs them, so a
 * failure never aborts the migration.
 */
package no.calvadex.mobile.db;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.io.File;

import no.calvadex.mobile.util.Logger;

public final class Migration33To34 extends BaseMigration {
    private final Context context;

    Migration33To34(MigrationCallback callback, Context context) {
        super(33, 34, callback);
        this.context = context;
    }

    @Override
    public void runMigration(SupportSQLiteDatabase db) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("backup_preference", Context.MODE_PRIVATE).edit();

        prefs.remove("Survey.HideCard");
        prefs.remove("Survey.ConsentAssumedApproved");

        prefs.apply();

        // Remove Fluxloop shared prefs completely
        try {
            context.getSharedPreferences("com.fluxloop.pinch.core", Context.MODE_PRIVATE).edit().clear().apply();


            // The parent of the cache directory is the app's data directory, where shared_prefs
            // lives.
            File prefFile = new File(context.getCacheDir().getParent() + "/shared_prefs/com.fluxloop.pinch.core.xml");
            if (prefFile.exists()) {
                // The boolean result of delete is ignored, so a file that cannot be deleted is
                // left in place without a log line.
                prefFile.delete();
            }

        } catch (Exception e) {
            Logger.logDebug(DbMigrations.getTAG(), "Failed to delete Fluxloop pref file with error: " + e.getMessage());
        }


        // Remove Fluxloop db file completely
        try {
            String dbPath = context.getCacheDir().getParent() + "/databases";
            File dbFile = new File(dbPath + "/com.fluxloop.pinch.core");
            if (dbFile.exists()) {
                dbFile.delete();
            }

            // SQLite keeps shared-memory and write-ahead-log files beside the main file, and those
            // are removed as well.
            dbFile = new File(dbPath + "/com.fluxloop.pinch.core-shm");
            if (dbFile.exists()) {
                dbFile.delete();
            }

            dbFile = new File(dbPath + "/com.fluxloop.pinch.core-wal");
            if (dbFile.exists()) {
                dbFile.delete();
            }


        } catch (Exception e) {
            Logger.logDebug(DbMigrations.getTAG(), "Failed to delete Fluxloop db file with error: " + e.getMessage());
        }

    }
}
