// Stand-in for com.braintreepayments.api:braintree 3.x interfaces.BraintreeCancelListener (not served by the registry).
package com.braintreepayments.api.interfaces;

public interface BraintreeCancelListener {
    void onCancel(int requestCode);
}
