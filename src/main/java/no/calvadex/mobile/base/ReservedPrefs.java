/*
 * Declares no keys or accessors. Its Companion helper has only constructors, so nothing can be
 * read or written through it.
 */
package no.calvadex.mobile.base;

public final class ReservedPrefs extends PreferencesBase {
    public static final ReservedPrefsHelper Companion = new ReservedPrefsHelper((byte) 0);

    public static final class ReservedPrefsHelper {
        private ReservedPrefsHelper() {
        }

        public ReservedPrefsHelper(byte b) {
            this();
        }
    }
}
