// Stand-in for com.braintreepayments.api:braintree 3.x interfaces.PaymentMethodNonceCreatedListener (not served by the registry).
package com.braintreepayments.api.interfaces;

public interface PaymentMethodNonceCreatedListener {
    void onPaymentMethodNonceCreated(com.braintreepayments.api.models.PaymentMethodNonce paymentMethodNonce);
}
