/*
 * Records a server maintenance window from an error response and serves it back.
 * storeMaintenanceState saves the expected end time plus a title and message. getExpectedWorkingAt
 * reads the end time and drops stale state. getMaintenanceMessage builds the alert from the saved
 * texts.
 */
package no.calvadex.mobile.base;

import android.content.Context;

import java.util.Date;

import no.akt.aktbillett.R;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.util.AlertInfo;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.i.datetime.TextUtilsKt;

public final class MaintenancePrefs extends PreferencesBase {
    public static void storeMaintenanceState(Context context, AppServerException exc) {
        // Only error code 50 counts as maintenance. Any other error leaves the stored state as it
        // is.
        if (exc.code != 50) {
            return;
        }

        long workingAt = TextUtilsKt.parseMillisOrNow(exc.getString("RetryAfter"));
        if (workingAt > 0) {
            long now = System.currentTimeMillis();
            // Expect the service back within an hour at most
            long until = now + 3600000;
            // For example, a RetryAfter three hours ahead is cut to now plus 3600000 ms and is
            // logged as 60min.
            if (workingAt > until) {
                workingAt = until;
            }
            Logger.logInfo("MaintenancePref", "Writing down for maintenance in " + ((workingAt - now) / 1000 / 60) + "min, until " + new Date(workingAt));
            putPrefLong("expectedWorkingAt", workingAt, context);
        }
        // The texts are saved even when no positive end time was parsed. In that case any earlier
        // end time stays as it was.
        putPrefString("maintenanceTitleText", exc.getString("Title"), context);
        putPrefString("maintenanceMessageText", exc.getString("Message"), context);
    }

    public static long getExpectedWorkingAt(Context context) {
        long retryAfter = getPrefLongOrZero("expectedWorkingAt", context);
        // Maintenance state older than a day is discarded
        if (retryAfter != 0 && retryAfter + 86400000L < System.currentTimeMillis()) {
            clearMaintenance(context);
            retryAfter = 0;
        }
        return retryAfter;
    }

    public static AlertInfo getMaintenanceMessage(Context context) {
        // Falls back to the maintenance title resource and an empty message when nothing was
        // saved.
        return new AlertInfo(getPrefString("maintenanceTitleText", context.getString(R.string.dialog_maintenance_title), context), getPrefString("maintenanceMessageText", "", context));
    }

    public static void clearMaintenance(Context context) {
        removePrefKeys(context, "expectedWorkingAt", "maintenanceMessageText", "maintenanceTitleText");
    }
}
