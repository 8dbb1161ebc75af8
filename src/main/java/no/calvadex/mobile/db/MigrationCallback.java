package no.calvadex.mobile.db;

/**
 * Callback for database migrations.
 */
public abstract class MigrationCallback {
    /**
     * Makes sure {@link #onStart()} gets called only once.
     */
    boolean started;

    /**
     * This callback is called at the very beginning of the first database migration.
     */
    public abstract void onStart();
}
