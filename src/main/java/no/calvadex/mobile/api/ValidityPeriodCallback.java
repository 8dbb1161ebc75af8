/*
 * Client for the Order/UpdateValidityPeriod/ path that appends the response's ConfirmationUrl
 * string to the caller's StringBuilder.
 */
package no.calvadex.mobile.api;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.ClientInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class ValidityPeriodCallback extends StringRestClient {
    final ClientInfo clientInfo;
    final StringBuilder builder;

    @Override
    protected final void parseResponse(final String jsonString) throws JSONException {
        Intrinsics.checkNotNullParameter(jsonString, "jsonString");
        final JSONObject json = new JSONObject(jsonString);
        // Appends to whatever the builder already holds. A missing key throws JSONException and
        // leaves the builder unchanged.
        this.builder.append(json.getString("ConfirmationUrl"));
    }

    public ValidityPeriodCallback(final ClientInfo clientInfo, final StringBuilder builder) {
        super(clientInfo, (CharSequence) "Order/UpdateValidityPeriod/");
        this.clientInfo = clientInfo;
        this.builder = builder;
    }
}
