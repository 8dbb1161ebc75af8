/*
 * Static helpers that set exact or windowed wake-up alarms through AlarmManager, and that cancel
 * them.
 */
package no.calvadex.mobile.favorites;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import no.calvadex.mobile.model.SyncKey;
import no.calvadex.mobile.util.Logger;

public class AlarmScheduler {

    /**
     * The sync id of reference is the request code. With FLAG_UPDATE_CURRENT, scheduling again
     * with the same id and a matching intent reuses the PendingIntent, so the earlier alarm is
     * replaced rather than a second one added.
     */
    public static void scheduleWhileIdle(Context context, long targetTime, SyncKey reference, Intent intent) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                reference.getSyncId(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // targetTime is wall-clock time in milliseconds. The alarm wakes the device and may also
        // fire in idle mode.
        alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, targetTime, pendingIntent);
    }

    public static void scheduleWindow(Context context, long targetTime, PendingIntent pendingIntent) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 1000 × 60 × 30 = 1,800,000 ms, so the alarm may fire at any point from targetTime up to
        // 30 minutes later.
        long AUTO_SYNC_WINDOW = 1000L * 60L * 30L;

        alarm.setWindow(AlarmManager.RTC_WAKEUP, targetTime, AUTO_SYNC_WINDOW, pendingIntent);
    }

    public static void cancelAlarm(Context context, PendingIntent alarmIntent) {
        // A null intent does nothing. Otherwise the alarm is removed, and then the PendingIntent
        // itself is cancelled.
        if (alarmIntent != null) {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(alarmIntent);
            alarmIntent.cancel();

            Logger.logInfo("AlarmServiceManager", "Alarm for request code " + alarmIntent + " removed");
        }
    }

}
