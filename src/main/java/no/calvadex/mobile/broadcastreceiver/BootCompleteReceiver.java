/*
 * Receiver that clears the stored startup time, saves a security-service start time when the flag
 * set by ShutdownReceiver is consumed, and then starts the database migration service. It does not
 * check the intent's action. Any exception thrown by these steps is caught and logged, so none
 * escapes onReceive.
 */
package no.calvadex.mobile.broadcastreceiver;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import no.calvadex.mobile.base.StartupPrefs;
import no.calvadex.mobile.favorites.SecurityServiceManager;
import no.calvadex.mobile.service.AppDatabaseMigratorForegroundService;
import no.calvadex.mobile.util.Logger;

public final class BootCompleteReceiver extends BroadcastReceiver {

    private static final String TAG = BootCompleteReceiver.class.getName();

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // These checks run outside the try block, so a null argument throws instead of being
        // logged.
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(intent, "intent");
        try {
            StartupPrefs.clearStartupTime(context);
            // Only when consumeSsFlag reports the flag as set is a new start time saved.
            if (StartupPrefs.consumeSsFlag(context)) {
                SecurityServiceManager.saveStartTime(context);
            }

            AppDatabaseMigratorForegroundService.Companion companion = AppDatabaseMigratorForegroundService.Companion;
            AppDatabaseMigratorForegroundService.Companion.startMigration(context);
        } catch (Exception e) {
            Logger.logThrowable(TAG, "Settings alarms and ticket sync failed", e);
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();
}
