// Stands in for Google Play Billing's client. It answers "unpaid": it connects at once, its store
// offers no product, the player owns nothing and every purchase flow ends USER_CANCELED. Every
// answer is posted on the main looper, so Robolectric tests idle the looper to get it.
// Tests alone may give it products or purchases: they add ProductDetails to sStoreProducts and
// Purchase objects to sOwnedPurchases, and clear both when done. Both lists are empty otherwise.
// Tests alone may also make product queries fail (sProductQueryError) or go unanswered
// (sProductQueryUnanswered), as when Google Play can't be reached, and reset both when done.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** Products the store offers. Empty unless a test fills it. */
    public static final List<ProductDetails> sStoreProducts = new ArrayList<>();
    /** Purchases the player owns. Empty unless a test fills it. */
    public static final List<Purchase> sOwnedPurchases = new ArrayList<>();
    /** The answer to product queries when a test sets it; null otherwise. */
    public static BillingResult sProductQueryError;
    /** Product queries get no answer while a test sets this. */
    public static boolean sProductQueryUnanswered;

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;
    private boolean ended;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            // A client ended before the answer arrives stays closed and says nothing.
            if (ended) return;
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ended = true;
        ready = false;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = result();
        if (result.getResponseCode() != BillingResponseCode.OK) return result;
        // The player never pays: the flow always ends canceled, with no purchase.
        main.post(() -> listener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, ""), null));
        return result;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener responseListener) {
        if (sProductQueryUnanswered) return;
        BillingResult result = sProductQueryError != null ? sProductQueryError : result();
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            for (QueryProductDetailsParams.Product product : params.products) {
                ProductDetails details = storeProduct(product.productId);
                if (details != null) found.add(details);
                else unfetched.add(new UnfetchedProduct(product.productId, UnfetchedProduct.NOT_OFFERED));
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(result,
                new QueryProductDetailsResult(found, unfetched)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        BillingResult result = result();
        List<Purchase> owned = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) owned.addAll(sOwnedPurchases);
        main.post(() -> responseListener.onQueryPurchasesResponse(result, owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result = result();
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult result = result();
        main.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    // OK while connected, SERVICE_DISCONNECTED before connecting and after endConnection.
    private BillingResult result() {
        if (ready) return new BillingResult(BillingResponseCode.OK, "");
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
    }

    private static ProductDetails storeProduct(String productId) {
        for (ProductDetails details : sStoreProducts) {
            if (details.getProductId().equals(productId)) return details;
        }
        return null;
    }
}
