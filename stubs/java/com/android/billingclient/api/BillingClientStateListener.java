// Stands in for Google Play Billing's connection listener. The stand-in BillingClient answers
// onBillingSetupFinished with OK, posted on the main looper, and never reports a disconnect.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
