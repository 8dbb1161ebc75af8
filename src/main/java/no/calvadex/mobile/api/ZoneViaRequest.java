/*
 * Client for a caller-supplied URL that appends the response's ZoneVia string to the caller's
 * StringBuilder when one is present.
 */
package no.calvadex.mobile.api;

import no.calvadex.mobile.i.datetime.JsonUtilsKt;
import no.calvadex.mobile.model.ClientInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class ZoneViaRequest extends StringRestClient {
    @Override
    protected final void parseResponse(final String json) throws JSONException {
        final String zoneVia = JsonUtilsKt.getStringOrNull(new JSONObject(json), "ZoneVia");
        // When getStringOrNull yields null, nothing is appended, so a builder that started empty
        // stays empty.
        if (zoneVia != null) {
            builder.append(zoneVia);
        }
    }

    public ZoneViaRequest(final ClientInfo clientInfo, final CharSequence url, final StringBuilder builder) {
        super(clientInfo, url);
        this.builder = builder;
    }

    final StringBuilder builder;
}
