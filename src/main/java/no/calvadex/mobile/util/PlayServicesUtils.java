/*
 * Checks whether Google Play Services is usable. Any result other than SUCCESS, including one that
 * needs an update, counts as unavailable and is logged at debug level.
 */
package no.calvadex.mobile.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public final class PlayServicesUtils {
    public static boolean isPlayServicesAvailable(Context context) {
        boolean result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        if (!result) {
            Logger.logDebug("PlayServicesUtils", "Google Play Services is unavailable!");
        }
        return result;
    }
}
