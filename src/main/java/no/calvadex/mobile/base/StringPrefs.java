/*
 * Plain string get and put on the shared preferences. A null or empty key is ignored.
 */
package no.calvadex.mobile.base;

import android.content.Context;

public final class StringPrefs extends PreferencesBase {
    public static String getString(String key, Context context) {
        if (key == null || key.length() == 0) {
            return "";
        }
        return getPrefString(key, "", context);
    }

    public static void putString(String key, CharSequence value, Context context) {
        if (key != null && key.length() != 0) {
            // A null value makes toString throw.
            putPrefString(key, value.toString(), context);
        }
    }
}
