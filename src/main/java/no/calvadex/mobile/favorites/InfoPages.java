/*
 * Declares an empty final class with no members or behavior.
 */
package no.calvadex.mobile.favorites;

public final class InfoPages {
}
