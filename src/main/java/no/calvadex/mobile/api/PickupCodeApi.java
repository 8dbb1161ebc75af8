package no.calvadex.mobile.api;

/**
 * Pickup Code API.
 */
public final class PickupCodeApi {
}
