// Stand-in for Google Play Billing (not served here): a purchase read from its JSON, e.g.
// {"productIds":["pn_vip"],"purchaseState":1,"purchaseToken":"t1","acknowledged":false}
// (purchaseState is a Purchase.PurchaseState value). The signature is not checked.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final List<String> products = new ArrayList<>();
    private final int purchaseState;
    private final String purchaseToken;
    /**
     * This stub's acknowledgePurchase sets the flag in place; a library Purchase is read-only, so
     * acknowledging there leaves it unchanged.
     */
    boolean acknowledged;

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        JSONObject json = new JSONObject(originalJson);
        JSONArray ids = json.getJSONArray("productIds");
        for (int i = 0; i < ids.length(); i++) {
            products.add(ids.getString(i));
        }
        purchaseState = json.optInt("purchaseState");
        purchaseToken = json.optString("purchaseToken");
        acknowledged = json.optBoolean("acknowledged");
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
