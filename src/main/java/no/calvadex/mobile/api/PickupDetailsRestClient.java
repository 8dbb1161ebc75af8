/*
 * Request client that hands back the whole response as a JSONObject in slot 0 of a caller-supplied
 * one-element array, replacing whatever was there.
 */
package no.calvadex.mobile.api;

import no.calvadex.mobile.model.ClientInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class PickupDetailsRestClient extends StringRestClient {

    public PickupDetailsRestClient(ClientInfo clientInfo, final CharSequence opSignature, final JSONObject[] result) {
        super(clientInfo, opSignature);
        this.result = result;
    }

    @Override
    protected final void parseResponse(String json) throws JSONException {
        result[0] = new JSONObject(json);
    }

    final JSONObject[] result;
}
