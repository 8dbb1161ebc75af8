package no.calvadex.mobile.api;

/**
 * Declares no members; StatusRequest is the client defined alongside it.
 */
public final class ApiRequests {
}
