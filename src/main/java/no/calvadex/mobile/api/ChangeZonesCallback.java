/*
 * Client for the Order/ChangeSelectedZones/ path that turns the response's Tickets array into a
 * TicketChangeRequest and writes it into the caller's Ref holder, which is how the result reaches
 * the caller.
 */
package no.calvadex.mobile.api;

import kotlin.jvm.internal.Ref;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.TicketChangeRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChangeZonesCallback extends StringRestClient {
    final ClientInfo clientInfo;
    final Ref.ObjectRef<TicketChangeRequest> ref;

    @Override
    protected final void parseResponse(String json) throws JSONException {
        final JSONObject obj = new JSONObject(json);
        // Only entries 0 and 1 are read. A missing Tickets key or a shorter array throws
        // JSONException before the holder is assigned.
        final JSONArray jsonArray = obj.getJSONArray("Tickets");
        ref.element = new TicketChangeRequest(
                jsonArray.getString(0),
                jsonArray.getString(1)
        );
    }

    public ChangeZonesCallback(final ClientInfo clientInfo, final Ref.ObjectRef<TicketChangeRequest> ref) {
        super(clientInfo, (CharSequence) "Order/ChangeSelectedZones/");
        this.clientInfo = clientInfo;
        this.ref = ref;
    }
}
