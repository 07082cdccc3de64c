// Stands in for Google Play Billing's consume listener. The stand-in BillingClient answers OK
// with the asked purchase token while connected, posted on the main looper.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
