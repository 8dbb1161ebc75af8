/*
 * Requests a new instance id. generateInstanceId builds a JSON body, sends it through
 * GenerateInstanceIdRequest and returns the entry that request fills in, wrapped in a Holder
 * tagged with the endpoint path. sendToServer runs the whole exchange on the calling thread, so
 * the entry is filled in, or an exception is thrown, before the Holder is built.
 */
package no.calvadex.mobile.api;

import no.calvadex.mobile.api.RestClient.HttpMethod;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.PhoneNumberEntry;
import no.calvadex.mobile.db.dao.KeyValueDao;
import no.calvadex.mobile.error.CodeException;

import org.json.JSONObject;

public final class InstanceIdApi {
    public static final Companion companion = new Companion((byte) 0);

    public static final class Companion {
        public static Holder<PhoneNumberEntry> generateInstanceId(ClientInfo request, int screenWidthDp, String pushId) {
            PhoneNumberEntry phonenumber = new PhoneNumberEntry();
            GenerateInstanceIdRequest client = new GenerateInstanceIdRequest(request, phonenumber);

            try {
                final JSONObject json = new JSONObject();

                // When pushId is null the PushId key is left out of the body entirely; no JSON
                // null is sent.
                if (pushId != null)
                    json.put("PushId", pushId);
                json.put("PhoneType", Locales.getDeviceName().toString());
                json.put("ScreenWidth", screenWidthDp);
                json.put("PhoneHash", KeyValueDao.getValue(request.context, "phoneIdentifier"));
                json.put("AppType", "aktbillett");

                client.setBody(json);
            } catch (Exception ex) {
                throw new CodeException(ex, 5020);
            }

            client.sendToServer(HttpMethod.POST);
            Thread.yield();

            return new Holder<>(phonenumber, "Common/GenerateInstanceID");
        }

        private Companion() {
        }

        public /* synthetic */ Companion(byte b) {
            this();
        }
    }
}
