// Billing stand-in (app store's billing service and its helper, utils.iabTools, not in the first
// commit): the answer to a setup, inventory query or purchase flow, with the store's response
// code (0 = OK, 1 = user cancelled, 7 = item already owned).
package com.evlevan.crossdj.utils.iabTools;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
