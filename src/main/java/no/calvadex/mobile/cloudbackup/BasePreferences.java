/*
 * Backs the typed setting classes in this package with one shared preference file named
 * backup_preference. Every getter and setter here goes through getPreferences, which opens the
 * file in multi-process mode and registers a single static change listener. That listener calls
 * BackupManager.dataChanged on each change, so Android's backup service is asked to back the file
 * up again.
 */
package no.calvadex.mobile.cloudbackup;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

public abstract class BasePreferences {

    /**
     * Shared by every call and every subclass; SharedPreferences holds its listeners weakly, so
     * this static field is what keeps the listener alive.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener listener = null;

    private static SharedPreferences.OnSharedPreferenceChangeListener createListener(final Context context) {
        Context appContext = context;
        // The listener outlives any one caller, so it keeps the application context rather than an
        // activity or other wrapper that was passed in.
        if (appContext instanceof ContextWrapper)
            appContext = appContext.getApplicationContext();
        final Context finalAppContext = appContext;

        return new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                new BackupManager(finalAppContext).dataChanged();
            }
        };
    }

    protected static SharedPreferences getPreferences(final Context context) {
        // The change listener is created only once and reports every change to the backup manager.
        SharedPreferences pref = context.getSharedPreferences("backup_preference",
                Context.MODE_MULTI_PROCESS);

        if (listener == null)
            listener = createListener(context);

        // Runs on every access, but registering the same listener object again does not add a
        // second entry.
        pref.registerOnSharedPreferenceChangeListener(listener);

        return pref;
    }

    protected static String getString2(final String key, final Context context) {
        // Returns null when the key has never been written.
        return getPreferences(context).getString(key, null);
    }

    protected static void putString2(final String key, final String value, final Context context) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    protected static int getInt2(final String key, final int defValue, final Context context) {
        return getPreferences(context).getInt(key, defValue);
    }

    /**
     * Lets callers tell a stored value from the default that getInt2 and the other getters would
     * return.
     */
    protected static boolean contains2(final String key, final Context context) {
        return getPreferences(context).contains(key);
    }

    protected static void putInt2(final String key, final int value, final Context context) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    protected static boolean getBoolean2(final String key, final Context context, final boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    protected static void putBoolean2(final String key, final boolean value, final Context context) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

}
