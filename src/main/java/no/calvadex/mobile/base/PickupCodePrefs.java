/*
 * Stores, through the Companion helper, the time of the last pickup code status update and whether
 * the pickup code list has been revealed.
 */
package no.calvadex.mobile.base;

import android.content.Context;

public final class PickupCodePrefs extends PreferencesBase {
    public static final PickupCodePrefsHelper Companion = new PickupCodePrefsHelper((byte) 0);

    /** The pickup code view's name for the helper's getLastStatusUpdateMs. */
    public static long getLastFetchTime(android.content.Context context) {
        return PickupCodePrefsHelper.getLastStatusUpdateMs(context);
    }

    public static final class PickupCodePrefsHelper {
        private PickupCodePrefsHelper() {
        }

        public static long getLastStatusUpdateMs(Context context) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
            // Returns 0, the epoch, when no update time has ever been saved.
            return getPrefLongOrZero("PickupCodePref.lastStatusUpdateMs", context);
        }

        public static void setLastStatusUpdateMs(Context context, long ms) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
            putPrefLong("PickupCodePref.lastStatusUpdateMs", ms, context);
        }

        public static boolean isPickupCodeListRevealed(Context context) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
            // Stays false until setPickupCodeListRevealed stores true.
            return getPrefBoolean("PickupCodePref.pickupCodeListRevealed", context, false);
        }

        public static void setPickupCodeListRevealed(Context context, boolean revealed) {
            putPrefBoolean("PickupCodePref.pickupCodeListRevealed", revealed, context);
        }

        /**
         * Used only to build Companion; the byte is ignored.
         */
        public PickupCodePrefsHelper(byte b) {
            this();
        }
    }
}
