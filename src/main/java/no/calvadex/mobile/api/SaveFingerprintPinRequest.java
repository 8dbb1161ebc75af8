package no.calvadex.mobile.api;

import no.calvadex.mobile.model.ClientInfo;

/**
 * POST whose reply carries only the ReturnCode header; the body is not read.
 */
public final class SaveFingerprintPinRequest extends StringRestClient {
    @Override
    protected final void parseResponse(final String json) {
    }

    @Override
    protected final boolean shouldParseBody(final androidx.collection.SimpleArrayMap<String, String> headers) {
        return false;
    }

    public SaveFingerprintPinRequest(final ClientInfo clientInfo, final CharSequence url) {
        super(clientInfo, url);
    }
}
