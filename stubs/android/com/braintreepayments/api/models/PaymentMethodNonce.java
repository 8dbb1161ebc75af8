// Stand-in for com.braintreepayments.api:braintree 3.x PaymentMethodNonce (not served by the
// registry); the stand-in PayPal never creates one.
package com.braintreepayments.api.models;

public abstract class PaymentMethodNonce {
    protected String nonce;

    public String getNonce() {
        return nonce;
    }
}
