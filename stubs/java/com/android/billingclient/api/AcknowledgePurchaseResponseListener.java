// Stands in for Google Play Billing's acknowledge listener. The stand-in BillingClient answers
// OK while connected, posted on the main looper.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
