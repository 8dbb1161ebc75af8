/*
 * Static wrappers for the payment-agreement calls: create, complete, delete and rename. Each
 * builds an anonymous StringRestClient for its operation, fills a JSON body or a query parameter,
 * POSTs it, and returns a Holder tagged with the operation name. For create and complete, that
 * Holder also carries the object parseResponse fills in. In the three calls that send a JSON body,
 * failures while building it become CodeException 5020. Each override of createErrorForCode
 * decides which return codes count as failures for its call.
 */
package no.calvadex.mobile.api;

import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.Authentication;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.PaymentData;
import no.calvadex.mobile.model.PaymentReference;
import no.calvadex.mobile.model.PaymentState;
import no.calvadex.mobile.model.cache.data.PaymentTypeCache;
import no.calvadex.mobile.model.payment.AppInstalledPayment;
import no.calvadex.mobile.model.payment.PaymentMethodBase;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentAgreementApi {

    static private final String TAG = PaymentAgreementApi.class.getName();

    /**
     * Utility class should not be instantiated.
     */
    PaymentAgreementApi() {
        throw new UnsupportedOperationException();
    }

    public static Holder<PaymentState> createPaymentAgreement(final ClientInfo clientInfo, final PaymentData paymentData) {
        // Created before the client so the anonymous parseResponse can write into it; the returned
        // holder wraps this same object.
        final PaymentState paymentState = new PaymentState();
        RestClient rc = new StringRestClient(clientInfo,"Common/CreatePaymentAgreement") {
            @Override
            protected final void parseResponse(String json) throws JSONException {
                JSONObject respBody = new JSONObject(json);
                paymentState.confirmationUrl = respBody.getString("ConfirmationUrl");
                paymentState.paymentUrl = respBody.getString("UrlPaymentSite");
                paymentState.token = respBody.getString("Token");
                paymentState.merchantId = respBody.getString("MerchantId");
                // resetPassword mirrors whether the request carried authentication, not anything
                // in the response.
                paymentState.resetPassword = paymentData.isAuthenticated();
            }
        };
        try {
            JSONObject reqBody = new JSONObject();
            Authentication authentication = paymentData.authentication;
            // Credentials and ValidatePinCode false are sent only when an Authentication exists
            // and the data reports itself authenticated; otherwise only the payment method id goes
            // out.
            if (authentication != null && paymentData.isAuthenticated()) {
                authentication.toJson(reqBody);
                reqBody.put("ValidatePinCode", false);
            }
            reqBody.put("MethodOfPaymentID", paymentData.paymentType.getMethodId());
            rc.setBody(reqBody);
        } catch (Exception e) {
            throw new CodeException(e, 5020);
        }
        rc.sendToServer(RestClient.HttpMethod.POST);
        Thread.yield();
        return new Holder<>(paymentState, "Common/CreatePaymentAgreement");
    }

    public static Holder<PaymentReference> completePaymentAgreement(final ClientInfo clientInfo, final PaymentData paymentData, final String opSignature, final PaymentTypeCache paymentTypeCache) {
        // The parsed result is copied field by field into this final instance because the
        // anonymous class cannot reassign a captured local.
        final PaymentReference paymentReference = new PaymentReference();
        RestClient rc = new StringRestClient(clientInfo, opSignature) {
            @Override
            protected final AppServerException createErrorForCode(int returnCode) {
                // 1074 and 1174 are reported as AppServerException tagged with the fixed operation
                // name, whatever opSignature the caller passed.
                if (returnCode == 1074 || returnCode == 1174) {
                    return new AppServerException(returnCode, "Common/CompletePaymentAgreement");
                }
                return super.createErrorForCode(returnCode);
            }

            @Override
            protected final void parseResponse(String json) throws JSONException {
                JSONObject result = new JSONObject(json);
                PaymentReference pr = new PaymentReference(result, paymentTypeCache);
                paymentReference.id = pr.id;
                paymentReference.paymentMethod = pr.paymentMethod;
                paymentReference.customName = pr.customName;
                paymentReference.agreementText = pr.agreementText;
                paymentReference.reference = pr.reference;
                paymentReference.expiration = pr.expiration;
                paymentReference.lastUsed = pr.lastUsed;
            }
        };
        try {
            JSONObject body = new JSONObject();
            // JSONObject.put replaces an existing key, so when both token and inCode are set,
            // inCode is the Token that is sent.
            if (paymentData.token != null) {
                body.put("Token", paymentData.token);
            }
            if (paymentData.deviceData != null) {
                body.put("DeviceData", paymentData.deviceData);
            }
            if (paymentData.ieCode != null) {
                body.put("Email", paymentData.ieCode);
            }
            if (paymentData.inCode != null) {
                body.put("Token", paymentData.inCode);
            }
            if (paymentData.ipc != null) {
                body.put("PostalCode", paymentData.ipc);
            }
            // With no fields set, the request goes out without a body, as when token, deviceData,
            // ieCode, inCode and ipc are all null.
            if (body.keys().hasNext()) {
                rc.setBody(body);
            }
        } catch (JSONException e) {
            throw new CodeException(e, 5020);
        }
        rc.sendToServer(RestClient.HttpMethod.POST);
        Thread.yield();
        return new Holder<>(paymentReference, "Common/CompletePaymentAgreement");
    }

    public static Holder<Void> deletePaymentAgreement(ClientInfo clientInfo, PaymentReference paymentReference) {
        // References whose payment method is an AppInstalledPayment or a PaymentMethodBase return
        // at once, with no server call.
        if (paymentReference.paymentMethod instanceof AppInstalledPayment || paymentReference.paymentMethod instanceof PaymentMethodBase) {
            return new Holder<>((Void) null, "Common/DeletePaymentAgreement/");
        }
        RestClient rc =
                new StringRestClient(clientInfo, "Common/DeletePaymentAgreement/") {
                    @Override
                    protected final AppServerException createErrorForCode(int responseCode) {
                        // A 420 return code is treated as no error; the body is never parsed
                        // either way.
                        if (responseCode == 420) {
                            return null;
                        }
                        return super.createErrorForCode(responseCode);
                    }

                    @Override
                    protected final void parseResponse(String json) {}

                    @Override
                    protected final boolean shouldParseBody(androidx.collection.SimpleArrayMap<String, String> headers) {
                        return false;
                    }
                };
        // The agreement is identified by the reference field, sent as the agreementID query
        // parameter instead of a JSON body.
        rc.addQueryParam("agreementID", paymentReference.reference);
        rc.sendToServer(RestClient.HttpMethod.POST);
        Thread.yield();
        return new Holder<>((Void) null, "Common/DeletePaymentAgreement/");
    }

    public static Holder<Void> changePaymentAgreementName(ClientInfo clientInfo, PaymentReference paymentReference) {
        RestClient rc = new StringRestClient(clientInfo, "Common/ChangeAgreementName") {
            @Override
            protected final AppServerException createErrorForCode(int responseCode) {
                // 201 and 420 both surface as AppServerException tagged
                // Common/ChangeAgreementName; other codes use the base mapping.
                if (responseCode == 201 || responseCode == 420) {
                    return new AppServerException(responseCode, "Common/ChangeAgreementName");
                }
                return super.createErrorForCode(responseCode);
            }

            @Override
            protected final void parseResponse(String json) {}

            @Override
            protected final boolean shouldParseBody(androidx.collection.SimpleArrayMap<String, String> headers) {
                return false;
            }
        };
        try {
            JSONObject body = new JSONObject();
            // Name is customName as it stands on the reference; the server's response is not read.
            body.put("AgreementID", paymentReference.reference);
            body.put("Name", paymentReference.customName);
            rc.setBody(body);
        } catch (Exception e) {
            throw new CodeException(e, 5020);
        }
        rc.sendToServer(RestClient.HttpMethod.POST);
        Thread.yield();
        return new Holder<>((Void) null, "Common/ChangeAgreementName");
    }
}
