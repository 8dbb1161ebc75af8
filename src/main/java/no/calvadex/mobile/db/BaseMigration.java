/*
 * Base class for one schema step that wraps the subclass's runMigration with a one-time start
 * callback, timing and error handling. Room calls the final migrate, which fires the shared
 * callback's onStart if no earlier step has done so, runs the step, and logs its duration. Any
 * exception from the step is logged and rethrown as a WrappedException, so no duration is logged
 * for a failed step.
 */
package no.calvadex.mobile.db;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import no.calvadex.mobile.error.WrappedException;
import no.calvadex.mobile.util.Logger;

public abstract class BaseMigration extends Migration {
    private static final String TAG = BaseMigration.class.getName();

    private final MigrationCallback callback;

    public BaseMigration(int startVersion, int endVersion, MigrationCallback callback) {
        super(startVersion, endVersion);
        this.callback = callback;
    }

    @Override
    public final void migrate(SupportSQLiteDatabase db) {
        // The same callback instance is handed to every step, so its started flag makes onStart
        // run once per upgrade chain. The flag is never reset, so reusing the callback object
        // later skips onStart.
        MigrationCallback migrationCallback = callback;
        if (migrationCallback != null && !migrationCallback.started) {
            migrationCallback.started = true;
            migrationCallback.onStart();
        }
        // Only runMigration is timed, not the callback.
        long startTime = System.currentTimeMillis();

        try {
            runMigration(db);
        } catch (Exception e) {
            Logger.logThrowable(TAG, "Migration failed. Creating MigrationException", e);
            throw new WrappedException(e);
        }

        long duration = System.currentTimeMillis() - startTime;

        Logger.logInfo(DbMigrations.getTAG(), "Migration from " + startVersion + " to " + endVersion + " finished after " + duration + " ms");
    }

    public abstract void runMigration(SupportSQLiteDatabase db);
}
