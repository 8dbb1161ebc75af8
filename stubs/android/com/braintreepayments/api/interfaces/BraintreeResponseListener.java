// Stand-in for com.braintreepayments.api:braintree 3.x interfaces.BraintreeResponseListener (not served by the registry).
package com.braintreepayments.api.interfaces;

public interface BraintreeResponseListener<T> {
    void onResponse(T response);
}
