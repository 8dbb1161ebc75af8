package no.calvadex.mobile.api;

/**
 * Declares no members; ZoneViaRequest holds the request client.
 */
public final class ZoneViaRequests {
}
