/*
 * Client for the Order/UpdateOrderExpirationDate/ path that wraps the response's ConfirmationUrl
 * string in a TicketBundle and stores it in the caller's Ref holder.
 */
package no.calvadex.mobile.api;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.TicketBundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExpirationDateCallback extends StringRestClient {
    final ClientInfo clientInfo;
    final Ref.ObjectRef<TicketBundle> ref;

    @Override
    protected final void parseResponse(final String jsonString) throws JSONException {
        Intrinsics.checkNotNullParameter(jsonString, "jsonString");
        final JSONObject json = new JSONObject(jsonString);
        // The holder's element is replaced, not merged. If ConfirmationUrl is missing, getString
        // throws JSONException and the holder keeps whatever it held before.
        ref.element = new TicketBundle(json.getString("ConfirmationUrl"));
    }

    public ExpirationDateCallback(final ClientInfo clientInfo, final Ref.ObjectRef<TicketBundle> ref) {
        super(clientInfo, (CharSequence) "Order/UpdateOrderExpirationDate/");
        this.clientInfo = clientInfo;
        this.ref = ref;
    }
}
