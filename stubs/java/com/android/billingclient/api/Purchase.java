// Stands in for Google Play Billing's purchase, read from its JSON. The stand-in store makes no
// purchase; tests alone may build one, e.g. new Purchase("{\"productId\":\"p\",
// \"purchaseToken\":\"t\",\"purchaseState\":1}", ""), where purchaseState holds a PurchaseState
// value. Keys read: productId or productIds (array), orderId, purchaseToken, purchaseTime,
// purchaseState, acknowledged, packageName. A missing key reads as null, 0, false or no product.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String originalJson;
    private final JSONObject json;

    // The signature is accepted and not checked.
    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) products.add(ids.optString(i));
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    public String getOrderId() {
        return optString("orderId");
    }

    public String getPurchaseToken() {
        return optString("purchaseToken");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public String getPackageName() {
        return optString("packageName");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    private String optString(String key) {
        return json.has(key) ? json.optString(key) : null;
    }
}
