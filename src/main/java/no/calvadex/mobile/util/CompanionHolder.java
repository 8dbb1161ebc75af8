/*
 * Exposes one shared Companion instance, and the private constructor limits creation to this
 * class.
 */
package no.calvadex.mobile.util;

public final class CompanionHolder {
    public static final Companion companion = new Companion();

    public static final class Companion {

        private Companion() {
        }
    }

}
