/*
 * Collects everything known after one inspection: the tickets found on the card, the media type,
 * the card number, the overall result, the ticket that was inspected, and a stored value in cents.
 * toBundle flattens all of this into an Android Bundle.
 */
package no.calvadex.inspection.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.inspection.model.media.MediaType;
import no.calvadex.mobile.model.BundleSerializable;

/**
 * Complete inspection information. Holds all tickets on the given card,
 * the inspection result and optionally the inspected ticket if so given
 * too.
 *
 * @see InspectionTicket
 * @see InspectionResult
 */
public final class Inspection implements BundleSerializable {

    /**
     * The list is final and starts empty. Each ticket is appended to it in document order.
     */
    public final List<InspectionTicket> tickets = new ArrayList<>();
    public MediaType mediaType;
    private boolean statementExists;
    public String ecardNumber;
    public InspectionTicket inspectedTicket;
    public InspectionResult inspectionResult;
    public int cent;
    private boolean initialResult;

    @Override
    public Bundle toBundle() {
        final Bundle b = new Bundle();
        // Tickets are stored under indexed keys, with the count alongside so a reader can loop
        // over them. For example, two tickets give TicketCount 2, Ticket0 and Ticket1.
        b.putInt("TicketCount", tickets.size());
        for (int t = 0; t < tickets.size(); ++t) {
            b.putBundle("Ticket" + t, tickets.get(t).toBundle());
        }
        // mediaType must be set before toBundle runs, because its code is read without a null
        // check.
        b.putInt("MediaType", mediaType.code);
        b.putBoolean("StatementExists", statementExists);
        b.putString("EcardNumber", ecardNumber);
        // Optional parts are left out when they are null, so a missing key in the Bundle means
        // null.
        if (inspectedTicket != null) {
            b.putBundle("InspectedTicket", inspectedTicket.toBundle());
        }
        if (inspectionResult != null) {
            b.putBundle("InspectionResult", inspectionResult.toBundle());
        }
        b.putInt("Cent", cent);
        b.putBoolean("InitialResult", initialResult);
        return b;
    }
}
