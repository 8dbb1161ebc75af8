// Stand-in for com.braintreepayments.api:braintree 3.x PayPalRequest (not served by the registry).
package com.braintreepayments.api.models;

public class PayPalRequest {
    public static final String INTENT_AUTHORIZE = "authorize";

    /**
     * Stored without getters, unlike the library's request.
     */
    private final String amount;
    private String currencyCode;
    private String intent;

    public PayPalRequest() {
        this(null);
    }

    public PayPalRequest(String amount) {
        this.amount = amount;
    }

    public PayPalRequest currencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public PayPalRequest intent(String intent) {
        this.intent = intent;
        return this;
    }
}
