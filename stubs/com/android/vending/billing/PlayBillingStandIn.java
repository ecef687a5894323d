// Plain stand-in for Google Play's billing service: it lists the SKUs of its catalog (SKU to price)
// as "inapp" items but takes no payment. It owns no purchases, and its purchase screen answers
// unpaid (PURCHASE_SCREEN_ANSWER).
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    public static final int PURCHASE_SCREEN_ANSWER = Activity.RESULT_CANCELED;
    private final Context context;
    private final Map<String, String> catalog;

    public PlayBillingStandIn(Context context, Map<String, String> catalog) {
        this.context = context;
        this.catalog = catalog;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3; // OK, or billing unavailable
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            // Only productId, type and price are sent; Play's details also carry title and
            // description.
            if (catalog.containsKey(sku)) details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", catalog.get(sku))).toString());
        }
        Bundle reply = reply(0);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalog.containsKey(sku)) return reply(4); // item unavailable
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle reply = reply(0);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle reply = reply(0);
        // Always empty, unlike Play, which lists the user's owned items.
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Always 8, unlike Play, which consumes an owned purchase and answers 0.
        return 8; // item not owned
    }

    private static Bundle reply(int responseCode) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", responseCode);
        return reply;
    }
}
