/*
 * Declares no keys or accessors. Its Companion helper has only constructors, so nothing is stored
 * through it.
 */
package no.calvadex.mobile.base;

public final class VacantPrefs extends PreferencesBase {
    public static final VacantPrefsHelper Companion = new VacantPrefsHelper((byte) 0);

    public static final class VacantPrefsHelper {
        private VacantPrefsHelper() {
        }

        public VacantPrefsHelper(byte b) {
            this();
        }
    }
}
