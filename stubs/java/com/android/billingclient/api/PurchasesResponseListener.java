// Stands in for Google Play Billing's owned purchases listener. The stand-in BillingClient
// answers OK, posted on the main looper, with an empty list unless a test gave purchases.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
