/*
 * Parses one SKU details JSON into product ID, type and price, keeping the price as the text
 * given. Missing keys become empty strings through optString; malformed JSON throws JSONException
 * from the constructor.
 */
package com.gallenex.donatebillingbutton.DOM;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listing details of an in-app product, read from Google Play's SKU details (JSON).
 */
public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }
}
