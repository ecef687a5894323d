package com.gallenex.donatebillingbutton.DOM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchases.
 */
public class Inventory {
    /**
     * Both maps are keyed by SKU, so there is at most one details entry and one purchase per SKU.
     */
    Map<String, SkuDetails> mSkuMap = new HashMap<>();
    Map<String, DonateBillingPurchase> mPurchaseMap = new HashMap<>();

    /** Returns the listing details for an in-app product. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** Returns purchase information for a given product, or null if there is no purchase. */
    public DonateBillingPurchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /** Returns whether or not there exists a purchase of the given product. */
    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /** Returns whether or not details about the given product are available. */
    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    /**
     * Erase a purchase (locally) from the inventory. This just modifies the Inventory object
     * locally and has no effect on the server! This is useful when you have an existing
     * Inventory object which you know to be up to date, and you have just consumed an item
     * successfully, which means that erasing its purchase data from the Inventory object
     * will keep your data consistent (at least locally).
     */
    public void erasePurchase(String sku) {
        // Removes the purchase only from this object. An absent SKU is ignored.
        if (mPurchaseMap.containsKey(sku)) mPurchaseMap.remove(sku);
    }

    /** Returns a list of all owned product IDs. */
    List<String> getAllOwnedSkus() {
        // Returns a copy, so changing the list does not change the inventory.
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    /** Returns a list of all owned product IDs of a given type */
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        // Keeps purchases whose item type equals itemType. A null itemType matches none.
        for (DonateBillingPurchase p : mPurchaseMap.values()) {
            if (p.getItemType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }

    /** Returns the SKU details of a given type, keyed by product ID. */
    public HashMap<String, SkuDetails> getAllSkusItems(String itemType) {
        HashMap<String, SkuDetails> result = new HashMap<>();
        for (SkuDetails d : mSkuMap.values()) {
            // When two entries report the same SKU, the first one met is kept.
            if (d.getType().equals(itemType) && !result.containsKey(d.getSku())) {
                result.put(d.getSku(), d);
            }
        }
        return result;
    }

    /** Returns a list of all purchases. */
    List<DonateBillingPurchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    public void addSkuDetails(SkuDetails d) {
        // Replaces any earlier details stored under the same SKU.
        mSkuMap.put(d.getSku(), d);
    }

    public void addPurchase(DonateBillingPurchase p) {
        // Replaces any earlier purchase stored under the same SKU.
        mPurchaseMap.put(p.getSku(), p);
    }
}
