/*
 * Reads and updates the profile over the secure channel under the profile operation. updateProfile
 * POSTs ConsentData as JSON through ProfileRequest, which never parses a body. getProfile issues a
 * GET through ProfileResponseHandler, which stores the parsed ConsentData in a Kotlin ObjectRef
 * that the returned holder then unwraps.
 */
package no.calvadex.mobile.api;

import kotlin.jvm.internal.Ref;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.ConsentData;
import no.calvadex.mobile.model.Holder;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileApi {

    public static final Companion Companion = new Companion();

    public static final class ProfileRequest extends StringRestClient {
        final ClientInfo clientInfo;

        /**
         * Fixed to the profile operation; the body is set by updateProfile before sending.
         */
        ProfileRequest(ClientInfo clientInfo) {
            super(clientInfo, (CharSequence)"profile");
            this.clientInfo = clientInfo;
        }

        @Override
        protected final void parseResponse(String json) {}

        @Override
        protected final boolean shouldParseBody(androidx.collection.SimpleArrayMap<String, String> headers) {
            return false;
        }

    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Only whether the request succeeds matters here; the holder carries no value.
         */
        public static Holder<Void> updateProfile(ClientInfo request, ConsentData dataAndConsents) {
            ProfileRequest client = new ProfileRequest(request);
            client.setBody(dataAndConsents.toJson());
            client.sendToSecureServer(RestClient.HttpMethod.POST);
            return new Holder<>((Void) null, "profile");
        }

        /**
         * Reads the profile (phone number and consents) with a GET; reconstruct asks the server to
         * rebuild it and travels as the "reconstruct" query parameter. The holder carries null when
         * the body could not be read.
         */
        public static Holder<ConsentData> getProfile(ClientInfo request, boolean reconstruct) {
            // The ObjectRef serves as a mutable box that the handler can fill from inside its own
            // object.
            Ref.ObjectRef<ConsentData> result = new Ref.ObjectRef<>();
            ProfileResponseHandler client = new ProfileResponseHandler(request, result);
            if (reconstruct) {
                client.addQueryParam("reconstruct", "true");
            }
            // Both Companion methods send through sendToSecureServer rather than sendToServer.
            client.sendToSecureServer(RestClient.HttpMethod.GET);
            return new Holder<>(result.element, "profile");
        }

        public static final class ProfileResponseHandler extends StringRestClient {
            final ClientInfo clientInfo;
            final Ref.ObjectRef<ConsentData> result;

            public ProfileResponseHandler(ClientInfo clientInfo, Ref.ObjectRef<ConsentData> result) {
                super(clientInfo, (CharSequence)"profile");
                this.clientInfo = clientInfo;
                this.result = result;
            }

            @Override
            protected final void parseResponse(String jsonString) throws JSONException {
                // A JSON error is thrown to the base client as JSONException; element is written
                // only when ConsentData construction succeeds.
                this.result.element =  new ConsentData(new JSONObject(jsonString));
            }
        }
    }
}
