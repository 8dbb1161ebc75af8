/*
 * Shared helpers for the preference classes in this package. Every method here goes through
 * getPrefs, so all keys land in one file named after the package plus "_preferences". The files
 * "AssociatePurchasePref" and "PassengersPref", which are opened directly elsewhere, are not
 * touched, not even by clearPrefs. Writes use apply(), which updates the in-memory values at once
 * and saves to disk in the background.
 */
package no.calvadex.mobile.base;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import no.calvadex.mobile.util.JoinKt;
import no.calvadex.mobile.util.Logger;

public abstract class PreferencesBase {
    protected static String getPrefString(String key, String defaultVal, Context context) {
        return getPrefs(context).getString(key, defaultVal);
    }

    protected static void putPrefString(String key, String value, Context context) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * A missing key reads as 0, the same as in getPrefLongOrZero.
     */
    protected static long getPrefLong(String key, Context context) {
        return getPrefs(context).getLong(key, 0);
    }

    protected static long getPrefLongOrZero(String key, Context context) {
        return getPrefs(context).getLong(key, 0);
    }

    protected static void putPrefLong(String key, long value, Context context) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    protected static int getPrefInt(String key, int defaultValue, Context context) {
        return getPrefs(context).getInt(key, defaultValue);
    }

    protected static void putPrefInt(String key, int value, Context context) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getPrefBoolean(String key, Context context, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static void putPrefBoolean(String key, boolean value, Context context) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    /** The notification settings' name for putPrefBoolean. */
    public static void putBoolean(String key, boolean value, Context context) {
        putPrefBoolean(key, value, context);
    }

    /**
     * Stores the set as one string with its elements joined by commas. For example, {4, 9} becomes
     * "4,9", in set iteration order. getPrefIntSet reads it back.
     */
    protected static void putPrefStringSet(String key, Set<?> value, Context context) {
        getPrefs(context).edit().putString(key,
                JoinKt.joinCollection(value, ",").toString()).apply();
    }

    /**
     * An empty or missing value gives an empty set. Entries that are not integers are logged and
     * skipped, so "3,x,7" yields {3, 7}. Repeated numbers collapse into one entry.
     */
    protected static Set<Integer> getPrefIntSet(String key, Context context) {
        String set = getPrefString(key, "", context);
        if (set.length() == 0) {
            return new HashSet<>();
        }
        String[] raw = set.split(",");
        Set<Integer> out = new HashSet<>(raw.length);
        for (String val : raw) {
            try {
                out.add(Integer.parseInt(val));
            } catch (Exception e) {
                Logger.logWarning("PrefCtrl", "Could not parse int from string: " + val);
            }
        }
        return out;
    }

    /**
     * All removals share one editor and one apply.
     */
    protected static void removePrefKeys(Context context, String... keys) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        for (String key : keys) {
            edit.remove(key);
        }
        edit.apply();
    }

    protected static SharedPreferences getPrefs(Context context) {
        // MODE_MULTI_PROCESS asks Android to reload the file when another process has changed it.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Removes every key in the package preferences file, which means every key written through
     * getPrefs.
     */
    public static void clearPrefs(Context context) {
        getPrefs(context).edit().clear().apply();
    }
}
