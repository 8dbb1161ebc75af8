/*
 * Reads a never-ask-again flag for location permission, kept under a separate key for each
 * permission state's code and treated as false until something stores it.
 */
package no.calvadex.mobile.cloudbackup;

import android.content.Context;

import no.calvadex.mobile.base.PreferencesBase;
import no.calvadex.mobile.model.LocationPermissionMessage;

public final class LocationPermissionPreferences extends PreferencesBase {
    public static boolean isNeverAskAgain(final Context context, final LocationPermissionMessage.LocationPermissionState permissionType) {
        return getPrefBoolean(neverAskAgainKey(permissionType), context, false);
    }

    public static String neverAskAgainKey(final LocationPermissionMessage.LocationPermissionState permissionType) {
        return "LocationProvider.NeverAskAgain." + permissionType.code;
    }
}
