/*
 * Registers a push id with the server: addCloudPushId POSTs it to Common/AddCloudPushID/ and never
 * reads the response body.
 */
package no.calvadex.mobile.api;

import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.Holder;

public class CloudPushApi {

    static private final String TAG = CloudPushApi.class.getName();

    /**
     * Utility class should not be instantiated.
     */
    CloudPushApi() {
        throw new UnsupportedOperationException();
    }

    public static Holder<Void> addCloudPushId(ClientInfo clientInfo, final String deviceId) {
        RestClient rc = new StringRestClient(clientInfo, "Common/AddCloudPushID/") {
            @Override
            protected final void parseResponse(String json) {}

            @Override
            protected final boolean shouldParseBody(androidx.collection.SimpleArrayMap<String, String> headers) {
                return false;
            }
        };
        // The id travels as the pushID query parameter; no JSON body is set.
        rc.addQueryParam("pushID", deviceId);
        rc.sendToServer(RestClient.HttpMethod.POST);
        Thread.yield();
        // The holder carries no value, only the operation name, so callers learn nothing beyond
        // whether the send threw.
        return new Holder<>((Void) null, "Common/AddCloudPushID/");
    }
}
