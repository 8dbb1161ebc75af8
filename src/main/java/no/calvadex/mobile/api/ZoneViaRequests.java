package no.calvadex.mobile.api;

/**
 * Declares no members; ZoneViaRequests$1 holds the request client.
 */
public final class ZoneViaRequests {
}
