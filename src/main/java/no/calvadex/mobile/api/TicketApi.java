package no.calvadex.mobile.api;

/**
 * Ticket API.
 */
public final class TicketApi {
}
