/*
 * Carries the payment method and the optional authentication, stored reference, token and code
 * strings for one payment, and round-trips them through a Bundle. Only the payment method is
 * required: the Bundle constructor fails without it, and toBundle writes each optional field only
 * when it is non-null. Because of this, a field that was null before toBundle is still null after
 * the Bundle is read back.
 */
package no.calvadex.mobile.model;

import android.os.Bundle;

import no.calvadex.mobile.model.payment.PaymentMethod;

/**
 * Payment data for a specified payment type.
 */
public final class PaymentData implements BundleSerializable {

    public Authentication authentication;
    public final PaymentMethod paymentType;
    public PaymentReference paymentReference;
    public String token;
    public String deviceData;
    public String ipc;
    public String inCode;
    public String ieCode;

    public PaymentData(final PaymentMethod paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * Reads a Bundle in toBundle's layout; each optional field is set only if its key is present
     * and otherwise keeps its default of null.
     */
    public PaymentData(Bundle b) {
        this.paymentType = PaymentMethod.fromBundle(b.getBundle("PaymentType"));
        // The payment method is the one required entry, so a Bundle without a readable one is
        // rejected with IllegalArgumentException.
        if (this.paymentType == null) {
            throw new IllegalArgumentException("csd");
        }
        // Authentication is stored as a Parcelable keyed by its class name, not as a nested
        // Bundle.
        if (b.containsKey(Authentication.getClassName())) {
            authentication = (Authentication) b.getParcelable(Authentication.getClassName());
        }
        if (b.containsKey("PaymentReference")) {
            paymentReference = new PaymentReference(b.getBundle("PaymentReference"));
        }
        if (b.containsKey("token")) {
            token = b.getString("token");
        }
        if (b.containsKey("deviceData")) {
            deviceData = b.getString("deviceData");
        }
        if (b.containsKey("ipc")) {
            ipc = b.getString("ipc");
        }
        if (b.containsKey("in")) {
            inCode = b.getString("in");
        }
        if (b.containsKey("ie")) {
            ieCode = b.getString("ie");
        }
    }

    /**
     * Null optional fields are left out entirely, so the Bundle constructor leaves them null on
     * the way back.
     */
    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putBundle("PaymentType", paymentType.toBundle());
        if (authentication != null) {
            b.putParcelable(Authentication.getClassName(), authentication);
        }
        if (paymentReference != null) {
            b.putBundle("PaymentReference", paymentReference.toBundle());
        }
        if (token != null) {
            b.putString("token", token);
        }
        if (deviceData != null) {
            b.putString("deviceData", deviceData);
        }
        if (inCode != null) {
            b.putString("in", inCode);
        }
        if (ipc != null) {
            b.putString("ipc", ipc);
        }
        if (ieCode != null) {
            b.putString("ie", ieCode);
        }
        return b;
    }

    /**
     * Counts as authenticated only when an Authentication is attached and it reports that it has
     * credentials.
     */
    public boolean isAuthenticated() {
        return authentication != null && authentication.hasCredentials();
    }
}
