// Stands in for Google Play Billing's purchase updates listener. The stand-in BillingClient
// calls it only after a purchase flow, with USER_CANCELED and no purchases, posted on the main
// looper. Tests may call it themselves to hand in purchases.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
