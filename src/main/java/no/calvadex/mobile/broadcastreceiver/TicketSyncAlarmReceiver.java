/*
 * When the alarm fires, schedules a ticket sync. If a database migration is running, it only logs
 * and skips the scheduling.
 */
package no.calvadex.mobile.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import no.calvadex.mobile.service.AppDatabaseMigratorForegroundService;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.TicketSyncScheduler;

public class TicketSyncAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, @SuppressWarnings("unused") Intent intent) {
        AppDatabaseMigratorForegroundService.Companion companion = AppDatabaseMigratorForegroundService.Companion;

        if (AppDatabaseMigratorForegroundService.Companion.isMigrationRunning(context)) {
            Logger.logInfo("TicketSyncAlarmReceiver", "Upgrade is running, aborting...");
        } else {
            TicketSyncScheduler.scheduleTicketSync(context);
        }
    }
}
