/*
 * Keeps, in the shared preferences, an encrypted startup time under "startupTime" and an encrypted
 * one-shot flag under "ss", both stored as AesCipher output.
 */
package no.calvadex.mobile.base;

import android.content.Context;

import no.calvadex.mobile.util.AesCipher;
import no.calvadex.mobile.util.Logger;

public final class StartupPrefs extends PreferencesBase {
    /**
     * Returns null when nothing is stored, or when decrypting the value or parsing the number
     * throws.
     */
    public static Long getStartupTime(Context context) {
        String value = getPrefString("startupTime", null, context);
        if (value == null) {
            return null;
        }
        try {
            return Long.parseLong(AesCipher.Companion.decrypt(value));
        } catch (Exception e) {
            return null;
        }
    }

    public static void setStartupTime(long startupTime, Context context) {
        // Zero is not stored. Instead it removes the key, so a later read returns null.
        if (startupTime == 0) {
            clearStartupTime(context);
            return;
        }
        String value = AesCipher.Companion.encrypt(String.valueOf(startupTime));
        putPrefString("startupTime", value, context);
        Logger.logInfo("SecurityPref", "Startup time written: " + startupTime);
    }

    public static void clearStartupTime(Context context) {
        removePrefKeys(context, "startupTime");
        Logger.logInfo("SecurityPref", "Startup time removed");
    }

    public static void setSsFlag(Context context) {
        String value = AesCipher.Companion.encrypt(Boolean.TRUE.toString());
        putPrefString("ss", value, context);
    }

    /**
     * Reads the flag and then always removes it, so true comes back at most once for each
     * setSsFlag call.
     */
    public static boolean consumeSsFlag(Context context) {
        boolean ss = AesCipher.Companion.decrypt(getPrefString("ss", "", context))
                .equals(Boolean.TRUE.toString());
        removePrefKeys(context, "ss");
        return ss;
    }
}
