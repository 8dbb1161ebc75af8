package no.calvadex.mobile.preferences.app

import android.content.Context
import no.calvadex.mobile.cloudbackup.BasePreferences

/**
 * Reads a boolean app preference, or [default] when it is not stored.
 */
fun prefs(key: String, context: Context, default: Boolean): Boolean = AppPrefs.read(key, context, default)

/**
 * Stores a boolean app preference.
 */
fun prefs(key: String, value: Boolean, context: Context) = AppPrefs.write(key, value, context)

/** Reaches BasePreferences' boolean accessors, which only subclasses may call. */
private object AppPrefs : BasePreferences() {
    fun read(key: String, context: Context, default: Boolean): Boolean = getBoolean2(key, context, default)

    fun write(key: String, value: Boolean, context: Context) = putBoolean2(key, value, context)
}
