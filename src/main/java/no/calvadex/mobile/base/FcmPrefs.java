/*
 * Stores the registration id under "fcmRegId" in the shared preferences. The getter returns null
 * when no id is saved, and clearFcmRegId removes the key.
 */
package no.calvadex.mobile.base;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class FcmPrefs extends PreferencesBase {
    public static final FcmPrefsHelper Companion = new FcmPrefsHelper((byte) 0);

    public static final class FcmPrefsHelper {
        private FcmPrefsHelper() {
        }

        public static String getFcmRegId(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            return PreferencesBase.getPrefs(context).getString("fcmRegId", null);
        }

        public static void clearFcmRegId(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            removePrefKeys(context, "fcmRegId");
        }

        public static void setFcmRegId(Context context, String fcmRegId) {
            Intrinsics.checkNotNullParameter(context, "context");
            // A null id is rejected here with an exception, so clearFcmRegId is the way to remove
            // a stored id.
            Intrinsics.checkNotNullParameter(fcmRegId, "fcmRegId");
            PreferencesBase.putPrefString("fcmRegId", fcmRegId, context);
        }

        /**
         * Used only to build Companion; the byte is ignored.
         */
        public FcmPrefsHelper(byte b) {
            this();
        }
    }
}
