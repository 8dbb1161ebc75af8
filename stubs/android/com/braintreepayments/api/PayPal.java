// Stand-in for com.braintreepayments.api:braintree 3.x PayPal (not served by the registry): no
// payment page opens; every request answers as if the user cancelled it, through the activity's
// BraintreeCancelListener on the main thread.
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.models.PayPalRequest;

public class PayPal {
    public static final int PAYPAL_REQUEST_CODE = 13591;

    public static void requestOneTimePayment(BraintreeFragment fragment, PayPalRequest request) {
        cancel(fragment);
    }

    public static void requestBillingAgreement(BraintreeFragment fragment, PayPalRequest request) {
        cancel(fragment);
    }

    private static void cancel(BraintreeFragment fragment) {
        if (fragment.activity instanceof BraintreeCancelListener) {
            BraintreeCancelListener listener = (BraintreeCancelListener) fragment.activity;
            new Handler(Looper.getMainLooper()).post(() -> listener.onCancel(PAYPAL_REQUEST_CODE));
        }
    }
}
