/*
 * Exposes a single shared ConstantsHolder, which has no members and can only be created inside
 * AppConstants.
 */
package no.calvadex.mobile.favorites;

public final class AppConstants {

    public static final ConstantsHolder instance = new ConstantsHolder();

    public static final class ConstantsHolder {

        private ConstantsHolder() {
        }
    }
}
