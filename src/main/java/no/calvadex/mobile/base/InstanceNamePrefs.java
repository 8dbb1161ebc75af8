/*
 * Keeps an instance name in the shared preferences under "INP.IN". The name passes through
 * AesCipher encrypt on write and through decrypt on read.
 */
package no.calvadex.mobile.base;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.util.AesCipher;

public final class InstanceNamePrefs extends PreferencesBase {
    public static final InstanceNamePrefsHelper Companion = new InstanceNamePrefsHelper((byte) 0);

    public static final class InstanceNamePrefsHelper {
        private InstanceNamePrefsHelper() {
        }

        public static void setInstanceName(Context context, String instanceName) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(instanceName, "instanceName");
            AesCipher.Companion companion = AesCipher.Companion;
            putPrefString("INP.IN", AesCipher.Companion.encrypt(instanceName), context);
        }

        public static String getInstanceName(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            AesCipher.Companion companion = AesCipher.Companion;
            // When no value is stored, the empty default is what gets handed to decrypt, so what a
            // missing name reads as depends on AesCipher.
            return AesCipher.Companion.decrypt(getPrefString("INP.IN", "", context));
        }

        /**
         * Returns the same shared preferences file that the other helpers in this package use
         * through getPrefs.
         */
        public static SharedPreferences getPreferences(Context context) {
            SharedPreferences preferences = getPrefs(context);
            return preferences;
        }

        /**
         * Used only to build Companion; the byte is ignored.
         */
        public InstanceNamePrefsHelper(byte b) {
            this();
        }
    }
}
