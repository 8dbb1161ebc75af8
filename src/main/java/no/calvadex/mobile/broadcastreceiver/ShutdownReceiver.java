/*
 * Marks the startup flag unless the security service reports the clock as adjusted, then clears
 * the stored startup time; BootCompleteReceiver later consumes that flag to save a fresh start
 * time.
 */
package no.calvadex.mobile.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import no.calvadex.mobile.base.StartupPrefs;
import no.calvadex.mobile.favorites.SecurityServiceManager;

public class ShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SecurityServiceManager.isClockAdjusted(context)) {
            StartupPrefs.setSsFlag(context);
        }

        StartupPrefs.clearStartupTime(context);
    }
}
