// Stands in for Google Play Billing's product that could not be fetched. The stand-in
// BillingClient reports each asked product its store does not offer, with status NOT_OFFERED.
package com.android.billingclient.api;

public final class UnfetchedProduct {
    /** The only status of this stand-in: the store does not offer the product. */
    static final int NOT_OFFERED = 1;

    private final String productId;
    private final int statusCode;

    UnfetchedProduct(String productId, int statusCode) {
        this.productId = productId;
        this.statusCode = statusCode;
    }

    public String getProductId() {
        return productId;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
