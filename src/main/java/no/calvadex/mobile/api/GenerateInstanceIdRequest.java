/*
 * Sends a POST to the Common/GenerateInstanceID path. When the reply body is parsed, it writes the
 * JSON reply's InstanceID and InstanceName strings into the PhoneNumberEntry given to its
 * constructor, where the caller reads them.
 */
package no.calvadex.mobile.api;

import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.PhoneNumberEntry;

import org.json.JSONException;
import org.json.JSONObject;

public final class GenerateInstanceIdRequest extends StringRestClient {
    final ClientInfo info;
    final PhoneNumberEntry entry;

    GenerateInstanceIdRequest(ClientInfo info, PhoneNumberEntry entry) {
        super(info, "Common/GenerateInstanceID");
        this.info = info;
        this.entry = entry;
    }

    @Override protected void parseResponse(String json) throws JSONException {
        JSONObject response = new JSONObject(json);
        entry.countryCode = response.getString("InstanceID");
        entry.number = response.getString("InstanceName");
    }
}
