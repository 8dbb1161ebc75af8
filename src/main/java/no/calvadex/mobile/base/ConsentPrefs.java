/*
 * Reads and writes two consent flags in the shared preferences through the Companion helper.
 * "BA.ia" is off by default and "BA.ac" is on by default.
 */
package no.calvadex.mobile.base;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class ConsentPrefs extends PreferencesBase {
    public static final ConsentPrefsHelper Companion = new ConsentPrefsHelper((byte) 0);

    public static final class ConsentPrefsHelper {
        private ConsentPrefsHelper() {
        }

        public static boolean isIaEnabled(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            return getPrefBoolean("BA.ia", context, false);
        }

        public static void setIaEnabled(Context context, boolean value) {
            Intrinsics.checkNotNullParameter(context, "context");
            putPrefBoolean("BA.ia", value, context);
        }

        public static boolean isAcEnabled(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            return getPrefBoolean("BA.ac", context, true);
        }

        /**
         * Unlike setIaEnabled, this setter takes the value before the context.
         */
        public static void setAcEnabled(boolean value, Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            putPrefBoolean("BA.ac", value, context);
        }

        /**
         * Used to build Companion. The byte is ignored and only selects this public constructor
         * instead of the private one.
         */
        public ConsentPrefsHelper(byte b) {
            this();
        }
    }
}
