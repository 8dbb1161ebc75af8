// Stand-in for com.braintreepayments.api:braintree 3.x interfaces.BraintreeErrorListener (not served by the registry).
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener {
    void onError(Exception error);
}
