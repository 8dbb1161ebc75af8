// Stand-in for com.braintreepayments.api:braintree 3.x ErrorWithResponse (not served by the registry).
package com.braintreepayments.api.exceptions;

public class ErrorWithResponse extends Exception {
    private final String errorResponse;

    public ErrorWithResponse(String errorResponse) {
        super(errorResponse);
        this.errorResponse = errorResponse;
    }

    public String getErrorResponse() {
        return errorResponse;
    }
}
