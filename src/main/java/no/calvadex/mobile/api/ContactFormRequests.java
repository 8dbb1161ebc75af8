/*
 * Declares a final request class that has no members.
 */
package no.calvadex.mobile.api;

public final class ContactFormRequests {
}
