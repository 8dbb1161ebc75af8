// Stand-in for com.braintreepayments.api:braintree 3.x BraintreeFragment (not served by the
// registry): it only remembers the activity that runs the PayPal flow; no Braintree server is
// contacted.
package com.braintreepayments.api;

import androidx.appcompat.app.AppCompatActivity;

public class BraintreeFragment {
    final AppCompatActivity activity;

    private BraintreeFragment(AppCompatActivity activity) {
        this.activity = activity;
    }

    public static BraintreeFragment newInstance(AppCompatActivity activity, String authorization) {
        return new BraintreeFragment(activity);
    }
}
