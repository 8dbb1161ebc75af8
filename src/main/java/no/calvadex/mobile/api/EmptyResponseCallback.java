/*
 * Client for a caller-supplied URL that does nothing with the response body. parseResponse only
 * null-checks its argument, and shouldParseBody answers false for every header map.
 */
package no.calvadex.mobile.api;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.ClientInfo;

public final class EmptyResponseCallback extends StringRestClient {
    final ClientInfo clientInfo;
    final String url;

    @Override
    protected final void parseResponse(final String json) {
        Intrinsics.checkNotNullParameter(json, "json");
    }

    @Override
    protected final boolean shouldParseBody(final androidx.collection.SimpleArrayMap<String, String> headers) {
        Intrinsics.checkNotNullParameter(headers, "headers");
        // The header map is null-checked but never consulted, so the answer is the same for every
        // response.
        return false;
    }

    public EmptyResponseCallback(final ClientInfo clientInfo, final String url) {
        super(clientInfo, (CharSequence) url);
        this.clientInfo = clientInfo;
        this.url = url;
    }
}
