/*
 * Holds payment flow state (two URLs, an order id, two flags and an optional token and merchant
 * id) and copies it to and from an Android Bundle under fixed key names.
 */
package no.calvadex.mobile.model;

import android.os.Bundle;

public final class PaymentState implements BundleSerializable {

    public String confirmationUrl;
    public String paymentUrl;
    private long orderId;
    public boolean savePaymentRef;
    public boolean resetPassword;
    public String token;
    public String merchantId;

    public PaymentState() { }

    public PaymentState(Bundle b) {
        confirmationUrl = b.getString("confirmationUrl");
        paymentUrl = b.getString("paymentUrl");
        // A missing orderId reads as 0 and missing flags as false.
        orderId = b.getLong("orderId");
        savePaymentRef = b.getBoolean("savePaymentRef");
        resetPassword = b.getBoolean("resetPassword");
        token = b.containsKey("token") ? b.getString("token") : null;
        merchantId = b.containsKey("merchantId") ? b.getString("merchantId") : null;
    }

    @Override
    public Bundle toBundle() {
        final Bundle b = new Bundle();
        b.putString("confirmationUrl", confirmationUrl);
        b.putString("paymentUrl", paymentUrl);
        b.putLong("orderId", orderId);
        b.putBoolean("savePaymentRef", savePaymentRef);
        b.putBoolean("resetPassword", resetPassword);
        // Token and merchant id are written only when non-null, and the Bundle constructor sets
        // them to null when their keys are absent, so null survives the round trip.
        if (token != null) {
            b.putString("token", token);
        }
        if (merchantId != null) {
            b.putString("merchantId", merchantId);
        }
        return b;
    }
}
