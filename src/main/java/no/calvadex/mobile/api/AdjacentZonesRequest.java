/*
 * Request client that appends the server's JSON array of strings to the caller's zones list as
 * ZoneOnly entries, through JsonStringList.
 */
package no.calvadex.mobile.api;

import java.util.List;

import no.calvadex.mobile.model.ClientInfo;

import org.json.JSONException;

public final class AdjacentZonesRequest extends StringRestClient {

    public AdjacentZonesRequest(final ClientInfo clientInfo, final CharSequence opSignature, final List zones) {
        super(clientInfo, opSignature);
        this.zones = zones;
    }

    @Override
    protected final void parseResponse(String json) throws JSONException {
        JsonStringList.parseStrings(json, zones);
    }

    final List zones;
}
