/*
 * Holds mutable search settings: two lists that callers fill in place, a radius starting at 175
 * and an enabled flag starting true.
 */
package no.calvadex.mobile.model.ticket;

public final class SearchState {
    public final java.util.ArrayList<no.calvadex.mobile.model.TicketConfirmation> stops = new java.util.ArrayList();
    public int radius;
    public final java.util.ArrayList<no.calvadex.mobile.model.PaymentReference> zones = new java.util.ArrayList();
    public boolean enabled;

    public SearchState() {
        radius = 175;
        enabled = true;
    }
}
