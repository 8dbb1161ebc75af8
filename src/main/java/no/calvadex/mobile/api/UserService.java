/*
 * Phone-number registration calls. Each static method builds an anonymous StringRestClient for one
 * endpoint, sets its JSON body, POSTs it on the calling thread and returns a Holder tagged with
 * the endpoint path. registerPhoneNumber and confirmRegisterPhone ignore the reply body through
 * shouldParseBody, so the HTTP status is not checked and only a ReturnCode header can fail them.
 * checkPhoneNumberExists parses its reply into a PaymentOptions.
 */
package no.calvadex.mobile.api;

import androidx.collection.SimpleArrayMap;

import no.calvadex.mobile.api.RestClient.HttpMethod;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.model.PaymentOptions;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.phone.PhoneNumber;
import no.calvadex.mobile.service.ticket.request.ConfirmPhoneRequest;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.CodeException;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserService {
    public static Holder<Void> registerPhoneNumber(final ClientInfo request, final PhoneNumber phoneNumber) {
        final RestClient client = new StringRestClient(request, "User/RegisterPhoneNumber") {
            @Override protected void parseResponse(String response) {
            }

            @Override protected boolean shouldParseBody(SimpleArrayMap<String, String> respHeaders) {
                return false;
            }
        };

        try {
            final JSONObject json = new JSONObject();
            // The CodeException thrown here is caught by the catch below and wrapped again, as
            // another CodeException 5020.
            if (phoneNumber.getCountryCode() == null)
                throw new CodeException(new IllegalStateException("CountryCode cannot be null"), 5020);

            phoneNumber.addToJson(json);
            client.setBody(json);
        } catch (Exception ex) {
            throw new CodeException(ex, 5020);
        }

        client.sendToServer(HttpMethod.POST);
        Thread.yield();

        return new Holder<>((Void) null, "User/RegisterPhoneNumber");
    }

    public static Holder<PaymentOptions> checkPhoneNumberExists(PhoneNumber phone, int confirmCode, ClientInfo request) {
        final PaymentOptions status = new PaymentOptions();

        RestClient client = new StringRestClient(request, "User/CheckIfPhoneNumberExists") {
            @Override protected void parseResponse(String response) throws JSONException {
                final JSONObject json = new JSONObject(response);
                // Token and Reconstruct are both required. A missing key throws JSONException,
                // which reaches the caller as EndpointException 5013.
                status.status = json.getString("Token");
                status.persistOnDevice = json.getBoolean("Reconstruct");
            }
        };

        try {
            final JSONObject json = new JSONObject();
            if (phone.getCountryCode() == null)
                throw new CodeException(new IllegalStateException("CountryCode cannot be null"), 5020);

            phone.addToJson(json);
            // The SMS code is zero-padded to four digits, so 42 is sent as "0042"; it is formatted
            // with Locales.UK_LOCALE rather than the device default.
            json.put("SmsCode", String.format(Locales.UK_LOCALE, "%04d", confirmCode));

            client.setBody(json);
        } catch (Exception ex) {
            throw new CodeException(ex, 5020);
        }

        client.sendToServer(HttpMethod.POST);
        Thread.yield();

        return new Holder<>(status, "User/CheckIfPhoneNumberExists");
    }

    public static Holder<Void> confirmRegisterPhone(ClientInfo context, final ConfirmPhoneRequest phoneRequest) {
        RestClient client = new StringRestClient(context, "User/ConfirmRegisterPhone") {
            @Override protected AppServerException createErrorForCode(int code) {
                // ReturnCode 150 is treated like 100, so the call succeeds; any other non-zero
                // code still throws.
                return super.createErrorForCode(code == 150 ? 100 : code);
            }

            @Override protected void parseResponse(String response) {
            }

            @Override protected boolean shouldParseBody(SimpleArrayMap<String, String> respHeaders) {
                return false;
            }
        };

        try {
            // If toJson throws JSONException, the body stays unset and the POST goes out with no
            // payload.
            client.setBody(phoneRequest.toJson());
        } catch (JSONException ex) {
            // ignored
        }

        client.sendToServer(HttpMethod.POST);
        Thread.yield();

        return new Holder<>((Void) null, "User/ConfirmRegisterPhone");
    }
}
