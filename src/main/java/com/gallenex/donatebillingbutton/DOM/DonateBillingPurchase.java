/*
 * Wraps one purchase. The constructor parses the purchase JSON once and keeps its product ID and
 * token. The item type comes from the caller, not from the JSON, and all fields are final.
 */
package com.gallenex.donatebillingbutton.DOM;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase of an in-app product, read from Google Play's purchase data (JSON).
 */
public class DonateBillingPurchase {
    private final String itemType;
    private final String sku;
    private final String token;

    public DonateBillingPurchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        // optString gives an empty string for a missing key instead of throwing; only malformed
        // JSON makes the constructor throw JSONException.
        sku = o.optString("productId");
        token = o.optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "DonateBillingPurchase(" + itemType + "): " + sku;
    }
}
