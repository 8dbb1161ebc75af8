// Stand-in for com.braintreepayments.api:braintree 3.x DataCollector (not served by the registry):
// the device data it reports is an empty JSON object.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;

public class DataCollector {
    public static void collectDeviceData(BraintreeFragment fragment, BraintreeResponseListener<String> listener) {
        listener.onResponse("{}");
    }
}
