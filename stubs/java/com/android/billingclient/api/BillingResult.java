// Stands in for Google Play Billing's result: a response code (BillingClient.BillingResponseCode)
// and a debug message. Tests may build one to hand purchases to a PurchasesUpdatedListener.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
