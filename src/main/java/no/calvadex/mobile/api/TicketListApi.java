package no.calvadex.mobile.api;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.TicketConfirmation;

/**
 * Fetches the references of the tickets the server holds for this instance
 * ({Tickets:[{ConfirmationUrl,ReplaceTicketID?}]}, read by ReconstructedTicketsRequest).
 */
public final class TicketListApi {
    private TicketListApi() {
    }

    public static Holder<List<TicketConfirmation>> fetchTicketList(ClientInfo clientInfo) {
        List<TicketConfirmation> tickets = new ArrayList<>();
        new ReconstructedTicketsRequest(clientInfo, "Order/GetReconstructedTickets", tickets).sendToServer(RestClient.HttpMethod.GET);
        Thread.yield();
        return new Holder<>(tickets, "Order/GetReconstructedTickets");
    }
}
