/*
 * Alarm receiver that refreshes the valid-ticket notification and the ticket widget for an
 * optional ticket, and pushes the alarm one minute later while a database migration is running.
 * createIntent writes the action code under "a" and ticketPwd under "pwd"; onReceive reads them
 * back and does the work on an AsyncTask.
 */
package no.calvadex.mobile.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import no.calvadex.mobile.base.TicketNotificationPrefs;
import no.calvadex.mobile.model.TimestampedOrder;
import no.calvadex.mobile.purchase.ValidTicketNotificationServiceManager;
import no.calvadex.mobile.receiver.TicketWidgetProvider;
import no.calvadex.mobile.service.AppDatabaseMigratorForegroundService;
import no.calvadex.mobile.util.Logger;

public class TicketNotificationAlarmReceiver extends BroadcastReceiver {
    /**
     * The "pwd" extra is left out when ticketPwd is null, which onReceive uses to tell "no ticket"
     * apart from a ticket with value 0.
     */
    public static Intent createIntent(Context context, int action, Integer ticketPwd) {
        Intent intent = new Intent(context, TicketNotificationAlarmReceiver.class);
        intent.putExtra("a", action);

        if (ticketPwd != null) {
            intent.putExtra("pwd", ticketPwd);
        }

        return intent;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Choose an action to perform depending on which type of alarm was received.
        int action = intent.getIntExtra("a", 1);

        // Checking hasExtra keeps a missing ticket as null rather than the default 0.
        Integer ticketPwd = intent.hasExtra("pwd") ? intent.getIntExtra("pwd", 0) : null;
        // Action 2 clears the stored ticket id; a missing "a" extra reads as 1 and leaves it set.
        if (2 == action) {
            TicketNotificationPrefs.setTicketIdReqNot(null, context);
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AppDatabaseMigratorForegroundService.Companion companion = AppDatabaseMigratorForegroundService.Companion;
                if (AppDatabaseMigratorForegroundService.Companion.isMigrationRunning(context)) {
                    Logger.logInfo("TicketNotificationAlarmReceiver", "Database upgrade is running, rescheduling ticket notification alarm");
                    // The alarm is set 60000 ms ahead: one received at time T is set again for T +
                    // 60 s, and this repeats each minute while the migration keeps running.
                    ValidTicketNotificationServiceManager.scheduleAlarm(context, new TimestampedOrder(System.currentTimeMillis() + 60000L, ticketPwd));
                } else {
                    ValidTicketNotificationServiceManager.refresh(context, ticketPwd);
                    TicketWidgetProvider.Companion companion1 = TicketWidgetProvider.Companion;
                    TicketWidgetProvider.Companion.requestUpdate(context);
                }
                return null;
            }
        }.execute();
    }
}
