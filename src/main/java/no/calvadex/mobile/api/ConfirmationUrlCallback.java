/*
 * Client for a caller-supplied URL that appends the response's ConfirmationUrl string to the
 * caller's StringBuilder, which serves as the output channel.
 */
package no.calvadex.mobile.api;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.ClientInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfirmationUrlCallback extends StringRestClient {
    final ClientInfo clientInfo;
    final StringBuilder builder;

    @Override
    protected final void parseResponse(final String json) throws JSONException {
        Intrinsics.checkNotNullParameter(json, "json");

        final JSONObject obj = new JSONObject(json);
        final String confirmationUrl = obj.getString("ConfirmationUrl");
        // Appends rather than replaces, so a builder that already holds text ends with the URL
        // after it. A missing key throws at getString and leaves the builder unchanged.
        builder.append(confirmationUrl);
    }

    public ConfirmationUrlCallback(final ClientInfo clientInfo, final StringBuilder builder, String completeUrl) {
        super(clientInfo, (CharSequence) completeUrl);
        this.clientInfo = clientInfo;
        this.builder = builder;
    }
}
