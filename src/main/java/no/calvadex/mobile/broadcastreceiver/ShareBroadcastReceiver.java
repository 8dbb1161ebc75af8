/*
 * Handles the callback sent after the user picks a target in a share chooser. It resolves the
 * chosen app's label and, when statistics are accepted, sends a "pickup_code_share" analytics
 * event that carries the label.
 */
package no.calvadex.mobile.broadcastreceiver;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import no.calvadex.mobile.cloudbackup.StatisticsPreferences;
import no.calvadex.mobile.analytics.Analytics;
import no.calvadex.mobile.util.Logger;

public final class ShareBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (context == null) {
            return;
        }
        if (intent == null) {
            return;
        }
        String appName = null;
        // The chosen component comes as a Parcelable extra; when it is absent, appName stays null
        // and becomes "unknown" below.
        ComponentName cmpName = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (cmpName != null) {
            appName = cmpName.getPackageName();
        }
        appName = getAppName(context, appName);

        // The event is sent only with the user's statistics consent; otherwise nothing leaves the
        // device.
        if (StatisticsPreferences.isStatisticsAccepted(context)) {
            Bundle bundle = new Bundle();
            bundle.putString("app_name", appName);
            Analytics.AnalyticsEvents.sendEvent(context, "pickup_code_share", bundle);
        }

        Intrinsics.stringPlus("PickupCode was shared using: ", (Object) appName);
        Logger.init();
    }

    /**
     * Returns the installed app's display label for a package name, or "unknown" when the name is
     * null or the lookup throws, for example NameNotFoundException for a package that is not
     * installed or not visible.
     */
    private static String getAppName(final Context context, final String packageName) {
        if (packageName == null) {
            return "unknown";
        }
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return packageManager.getApplicationLabel(info).toString();
        } catch (Exception e) {
            return "unknown";
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();
}
