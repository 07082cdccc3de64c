// Stands in for Google Play Billing's product details listener. The stand-in BillingClient
// answers OK, posted on the main looper, with the asked products the store offers (none unless
// a test gave some) and every other asked product as an UnfetchedProduct.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult productDetailsResult);
}
