package no.calvadex.mobile.api;

/**
 * Declares no members; ApiRequests$1 is the client defined alongside it.
 */
public final class ApiRequests {
}
