/*
 * Request client that appends one TicketConfirmation per element of the response's Tickets array
 * to the caller's list, without clearing it.
 */
package no.calvadex.mobile.api;

import java.util.List;

import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.TicketConfirmation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReconstructedTicketsRequest extends StringRestClient {

    public ReconstructedTicketsRequest(ClientInfo clientInfo, final CharSequence opSignature, final List ticketConfirmations) {
        super(clientInfo, opSignature);
        this.tickets = ticketConfirmations;
    }

    @Override
    protected final void parseResponse(String json) throws JSONException {
        JSONObject jsonResult = new JSONObject(json);
        // isNull is true for a missing key as well as a JSON null, so either case adds nothing.
        if (!jsonResult.isNull("Tickets")) {
            final JSONArray ticketsJson = jsonResult.getJSONArray("Tickets");
            for(int i = 0; i < ticketsJson.length(); i++) {
                tickets.add(new TicketConfirmation(ticketsJson.getJSONObject(i)));
            }
        }
    }

    final List tickets;
}
