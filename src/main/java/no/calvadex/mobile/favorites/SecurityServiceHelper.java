package no.calvadex.mobile.favorites;

import no.calvadex.mobile.data.callback.AbstractCallback;
import no.calvadex.mobile.db.MigrationCallback;
import no.calvadex.mobile.thread.task.WorkerTaskKt;

/**
 * Holds the logging tag and inherits the static helpers; it cannot be instantiated.
 */
public final class SecurityServiceHelper extends SecurityServiceManager
{

    public static final Companion Companion = new Companion();

    /**
     * Fully qualified class name, used as the log tag in RestoredBackupCheck.
     */
    private static final String TAG = SecurityServiceHelper.class.getName();

    private SecurityServiceHelper()
    {
        // no instances
    }

    public static final String getTag()
    {
        return TAG;
    }

    public static final class Companion
    {
        private Companion()
        {
        }

        /**
         * Runs RestoredBackupCheck in the background: true when the stored instance data can be
         * read, false when this install is a restored backup. A migration started by the reads
         * reaches migrationCallback.
         */
        public final void checkForRestoredBackup( AbstractCallback<Boolean> callback, MigrationCallback migrationCallback )
        {
            WorkerTaskKt.workerTask( callback, new RestoredBackupCheck( callback, migrationCallback ) );
        }

        /**
         * A restored backup keeps another device's data: the tables are wiped and a new instance id
         * is requested, stored and backed up. Delivers true when done.
         */
        public final void handleThirdPartyBackupRestored( AbstractCallback<Boolean> callback )
        {
            WorkerTaskKt.workerTask( callback, context -> {
                wipeDatabase( context );
                getInstanceId( context );
                return Boolean.TRUE;
            } );
        }
    }
}
