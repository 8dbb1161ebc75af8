/*
 * Sends order-related REST calls and writes their results into shared objects: placing an order,
 * reading a payment reference, cancelling a ticket and emailing receipts. addOrder, cancelTicket
 * and sendReceipt each check their input, build a StringRestClient subclass for one server path,
 * attach a JSON body or query parameter, send it with POST and return a Holder naming that path.
 * AddOrderRequest and PaymentReferenceRequest fill a PaymentBundle from the response instead of
 * returning a value; addOrder returns the bundle it created, which changes once parseResponse
 * runs. CancelTicketRequest and SendReceiptRequest turn off body parsing.
 */
package no.calvadex.mobile.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import no.calvadex.mobile.cloudbackup.StatisticsPreferences;
import no.calvadex.mobile.error.AppServerException;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.model.ClientInfo;
import no.calvadex.mobile.model.EmailAddress;
import no.calvadex.mobile.model.Holder;
import no.calvadex.mobile.model.PaymentReference;
import no.calvadex.mobile.model.cache.data.PaymentTypeCache;
import no.calvadex.mobile.model.payment.AfterPayPayment;
import no.calvadex.mobile.model.payment.AppInstalledPayment;
import no.calvadex.mobile.model.payment2.PaymentBundle;
import no.calvadex.mobile.model.payment2.PurchaseOrder;
import no.calvadex.mobile.model.payment2.SavedPaymentMethod;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.analytics.Analytics;
import no.calvadex.mobile.i.datetime.JsonUtilsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public final class OrderApi {

    /**
     * Shared Factory instance; the Factory members shown are static.
     */
    public static final Factory factory = new Factory();

    private static final String tag = OrderApi.class.getName();

    /**
     * Used by sendReceipt as the logging tag.
     */
    public static String getTag() {
        return OrderApi.tag;
    }

    private OrderApi() {
    }


    public static final class Factory {

        private Factory() {
        }

        /**
         * Add an order holding one or more purchases
         *
         * @param request       Client info
         * @param purchaseOrder To buy tickets
         * @return Url for payment
         */
        @NonNull
        public static Holder<PaymentBundle> addOrder(@NonNull ClientInfo request, @NonNull PurchaseOrder purchaseOrder) {
            // The Holder returned below carries this same instance, so the caller sees the URLs
            // that AddOrderRequest.parseResponse later stores in it.
            PaymentBundle bundle = new PaymentBundle();
            AddOrderRequest addOrderRequest = new AddOrderRequest(request, purchaseOrder, bundle);
            JSONObject postData;
            try {
                postData = purchaseOrder.toJson();
            } catch (JSONException e) {
                // Serialization failure is wrapped with code 5020, the same code sendReceipt uses
                // for its body.
                throw new CodeException(e, 5020);
            }
            addOrderRequest.setBody(postData);
            addOrderRequest.sendToServer(RestClient.HttpMethod.POST);
            Thread.yield();
            // The path label matches the path given to AddOrderRequest.
            return new Holder<>(bundle, "Order/AddOrder");
        }

        public static final class AddOrderRequest extends StringRestClient {

            @NonNull
            final ClientInfo clientInfo;

            @NonNull
            final PurchaseOrder purchaseOrder;

            @NonNull
            final PaymentBundle bundle;

            /**
             * Stays 100 unless createErrorForCode runs on this instance, and in that case
             * parseResponse takes its default branch.
             */
            private int statusCode = 100;

            /* Codes 105 and 107 are reported as 100; the received code is kept for buildUrl */
            @Override
            protected @NonNull
            AppServerException createErrorForCode(int statusCode) {
                // The received code is stored before mapping, so parseResponse can still tell 105
                // and 107 apart after both are reported as 100.
                this.statusCode = statusCode;
                switch (statusCode) {
                    case 105:
                    case 107:
                        // For example, 107 produces the error for 100, while statusCode keeps 107
                        // and parseResponse reads ErrorKeyValues.
                        return super.createErrorForCode(100);
                    default:
                        return super.createErrorForCode(statusCode);
                }
            }

            /**
             * Flattens ErrorKeyValues into a map; a repeated Key keeps the later Value, and a
             * missing array or entry field throws JSONException.
             */
            private static @NonNull
            Map<String, String> parseErrorKeys(@NonNull String json) throws JSONException {
                Map<String, String> map = new HashMap<>();
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray("ErrorKeyValues");
                for (int i = 0, length = jsonArray.length(); i < length; i++) {
                    JSONObject o = jsonArray.getJSONObject(i);
                    map.put(o.getString("Key"), o.getString("Value"));
                }
                return map;
            }

            @Override
            protected void parseResponse(@NonNull String json) throws JSONException {
                JSONObject jsonObj = new JSONObject(json);
                // && binds tighter than ||: a SavedPaymentMethod gives true whatever its type,
                // another method gives true only when its type is AppInstalledPayment, and a null
                // method gives false without calling getType.
                boolean usePaymentConfirmation = purchaseOrder.paymentMethod instanceof SavedPaymentMethod
                        || purchaseOrder.paymentMethod != null
                        && purchaseOrder.paymentMethod.getType() instanceof AppInstalledPayment;
                Map<String, String> errorKeys;
                // The branch depends on the code stored by createErrorForCode, so the 105 and 107
                // branches run only if that method was called on this instance before parsing.
                switch (statusCode) {
                    case 107:
                        errorKeys = parseErrorKeys(json);
                        String paymentUrl = errorKeys.get("UrlPaymentSite");
                        // Missing keys become empty strings, so the bundle's URLs are never set to
                        // null in these two branches.
                        bundle.setPaymentUrl(paymentUrl != null ? paymentUrl : "");
                        String confirmationUrl = errorKeys.get("ConfirmationUrl");
                        bundle.setPaymentConfirmationUrl(confirmationUrl != null ? confirmationUrl : "");
                        break;

                    case 105:
                        errorKeys = parseErrorKeys(json);
                        String errorTicketUrl = errorKeys.get("ConfirmationUrl");
                        bundle.setTicketUrl(errorTicketUrl != null ? errorTicketUrl : "");
                        break;

                    default:
                        // The same ConfirmationUrl value becomes the payment-confirmation URL or
                        // the ticket URL, depending on the flag above.
                        if (usePaymentConfirmation) {
                            bundle.setPaymentConfirmationUrl(jsonObj.getString("ConfirmationUrl"));
                        } else {
                            bundle.setTicketUrl(jsonObj.getString("ConfirmationUrl"));
                        }
                        // AfterPay tolerates a missing UrlPaymentSite and stores an empty string;
                        // for any other method getString throws JSONException when the key is
                        // missing.
                        if (purchaseOrder.paymentMethod != null && purchaseOrder.paymentMethod.getType() instanceof AfterPayPayment) {
                            bundle.setPaymentUrl(JsonUtilsKt.getStringOrEmpty(jsonObj, "UrlPaymentSite"));
                        } else {
                            bundle.setPaymentUrl(jsonObj.getString("UrlPaymentSite"));
                        }
                        // optString gives "" when Token or MerchantId is absent, so these entries
                        // are always written in the default branch.
                        bundle.bundle.putString("5", jsonObj.optString("Token", ""));
                        bundle.bundle.putString("6", jsonObj.optString("MerchantId", ""));
                }
            }

            AddOrderRequest(
                    @NonNull ClientInfo clientInfo,
                    @NonNull PurchaseOrder purchaseOrder,
                    @NonNull PaymentBundle bundle
            ) {
                super(clientInfo, "Order/AddOrder");
                this.clientInfo = clientInfo;
                this.purchaseOrder = purchaseOrder;
                this.bundle = bundle;
            }
        }

        /**
         * Reads the confirmation URL and, for saved payment methods, a payment reference into the
         * order's PaymentBundle.
         */
        public static final class PaymentReferenceRequest extends StringRestClient {

            @NonNull
            final ClientInfo clientInfo;

            @NonNull
            final String url;

            @NonNull
            final PurchaseOrder purchaseOrder;

            @NonNull
            final PaymentTypeCache paymentTypeCache;

            public PaymentReferenceRequest(
                    @NonNull ClientInfo clientInfo,
                    @NonNull String url,
                    @NonNull PurchaseOrder purchaseOrder,
                    @NonNull PaymentTypeCache paymentTypeCache
            ) {
                super(clientInfo, url);
                this.clientInfo = clientInfo;
                this.url = url;
                this.purchaseOrder = purchaseOrder;
                this.paymentTypeCache = paymentTypeCache;
            }

            @Override
            protected void parseResponse(@NonNull String json) throws JSONException {
                JSONObject jsonObj = new JSONObject(json);
                /* Save confirmation url */
                PaymentBundle bundle = purchaseOrder.paymentBundle;
                // With no bundle on the order, the confirmation URL is skipped and the reference
                // step below returns early.
                if (bundle != null) {
                    bundle.setTicketUrl(jsonObj.getString("ConfirmationUrl"));
                }
                // Both conditions are needed: a SavedPaymentMethod whose savePayment flag is false
                // does not build a reference.
                boolean usePaymentEndPoint = purchaseOrder.paymentMethod instanceof SavedPaymentMethod
                        && ((SavedPaymentMethod) purchaseOrder.paymentMethod).savePayment;
                if (usePaymentEndPoint) {
                    bundle = purchaseOrder.paymentBundle;
                    if (bundle == null) {
                        return;
                    }
                    // The reference is built from the whole response and stored twice, as an
                    // object and in Bundle form under "PaymentReference".
                    PaymentReference pr = new PaymentReference(jsonObj, paymentTypeCache);
                    bundle.paymentReference = pr;
                    bundle.bundle.putBundle("PaymentReference", pr.toBundle());
                }
            }
        }

        /**
         * Cancel ticket
         *
         * @param request Client info
         * @param orderId  Order ID
         * @return Holder for the request
         */
        @NonNull
        public static Holder<Unit> cancelTicket(@NonNull ClientInfo request, long orderId) {
            // The Holder always carries a null result; only its path label is meaningful.
            Unit result = null;
            // Only 0 is rejected; any other value, negative ones included, is sent.
            if (orderId == 0) {
                throw new IllegalArgumentException("Confirm cancel ticket with order ID");
            }
            CancelTicketRequest cancelTicketRequest = new CancelTicketRequest(request);
            // The order id travels as the ticketID query parameter; this request sets no body.
            cancelTicketRequest.addQueryParam("ticketID", orderId);
            cancelTicketRequest.sendToServer(RestClient.HttpMethod.POST);
            Thread.yield();
            return new Holder<>(result, "Order/CancelTicket/");
        }

        public static final class CancelTicketRequest extends StringRestClient {

            @NonNull
            final ClientInfo clientInfo;

            CancelTicketRequest(@NonNull ClientInfo clientInfo) {
                super(clientInfo, "Order/CancelTicket/");
                this.clientInfo = clientInfo;
            }

            @Override
            protected boolean shouldParseBody(@NonNull androidx.collection.SimpleArrayMap<String, String> headers) {
                return false;
            }

            @Override
            protected void parseResponse(@NonNull String json) {
            }
        }

        /**
         * Send receipt(s)
         *
         * @param request          Client info
         * @param email            Recipient
         * @param sendGiftTickets  Flag logged with the analytics event
         * @param purchases        Purchases
         * @return Holder for the request
         */
        @NonNull
        public static Holder<Unit> sendReceipt(@NonNull ClientInfo request, @NonNull EmailAddress email, boolean sendGiftTickets, @NonNull List<? extends PurchaseWrapper> purchases) {
            Unit result = null;
            // Both checks run before any analytics event or network call, so invalid input leaves
            // no trace.
            if (purchases.isEmpty()) {
                throw new IllegalArgumentException("Confirm send receipt with order ID");
            }
            if (TextUtils.isEmpty(email.address)) {
                throw new IllegalArgumentException("Confirm send receipt with email address");
            }
            // One event per purchase, each carrying the total count; three purchases log three
            // events, each with a count of 3. Events are logged before the body is built, so they
            // remain even if building it fails below.
            if (StatisticsPreferences.isStatisticsAccepted(request.context)) {
                for (PurchaseWrapper purchase : purchases) {
                    Analytics.AnalyticsEvents.logReceiptSent(
                            request.context,
                            sendGiftTickets,
                            purchase,
                            purchases.size()
                    );
                }
            }
            SendReceiptRequest sendReceiptRequest = new SendReceiptRequest(request);
            JSONObject postData;
            try {
                postData = new JSONObject();
                postData.put("Email", email.toString());
                JSONArray tickets = new JSONArray();
                for (PurchaseWrapper purchase : purchases) {
                    // Order ids are added in list order; duplicates are kept.
                    tickets.put(purchase.getOrderId());
                }
                postData.put("TicketID", tickets);
            } catch (Exception e) {
                throw new CodeException(e, 5020);
            }
            sendReceiptRequest.setBody(postData);
            sendReceiptRequest.sendToServer(RestClient.HttpMethod.POST);
            Thread.yield();
            // Logged once sendToServer returns.
            Logger.logInfo(getTag(), "Receipt(s) sent");
            return new Holder<>(result, "Common/SendReceipt");
        }

        public static final class SendReceiptRequest extends StringRestClient {

            @NonNull
            final ClientInfo clientInfo;

            SendReceiptRequest(@NonNull ClientInfo clientInfo) {
                super(clientInfo, "Common/SendReceipt");
                this.clientInfo = clientInfo;
            }

            @Override
            protected boolean shouldParseBody(@NonNull androidx.collection.SimpleArrayMap<String, String> headers) {
                return false;
            }

            @Override
            protected void parseResponse(@NonNull String json) {
            }
        }
    }
}
