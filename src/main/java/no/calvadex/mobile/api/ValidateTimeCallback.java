/*
 * Client for the Order/ValidateTime/ path that ignores the response body. parseResponse only
 * null-checks its argument, and shouldParseBody answers false for every header map it receives.
 */
package no.calvadex.mobile.api;

import kotlin.jvm.internal.Intrinsics;
import no.calvadex.mobile.model.ClientInfo;

public final class ValidateTimeCallback extends StringRestClient {
    final ClientInfo clientInfo;

    @Override
    protected final void parseResponse(final String jsonString) {
        Intrinsics.checkNotNullParameter(jsonString, "jsonString");
    }

    @Override
    protected final boolean shouldParseBody(final androidx.collection.SimpleArrayMap<String, String> headers) {
        Intrinsics.checkNotNullParameter(headers, "headers");
        return false;
    }

    public ValidateTimeCallback(final ClientInfo clientInfo) {
        super(clientInfo, (CharSequence) "Order/ValidateTime/");
        this.clientInfo = clientInfo;
    }
}
