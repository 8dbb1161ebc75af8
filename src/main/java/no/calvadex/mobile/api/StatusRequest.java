/*
 * Client for a caller-supplied URL with no body handling: parseResponse is empty, and
 * shouldParseBody answers false for every header map.
 */
package no.calvadex.mobile.api;

import no.calvadex.mobile.model.ClientInfo;

public final class StatusRequest extends StringRestClient {
    @Override
    protected final void parseResponse(final String json) {

    }

    @Override
    protected final boolean shouldParseBody(final androidx.collection.SimpleArrayMap<String, String> headers) {
        return false;
    }

    public StatusRequest(final ClientInfo clientInfo, final CharSequence url) {
        super(clientInfo, url);
    }
}
