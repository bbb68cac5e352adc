// Billing stand-in (app store's billing service and its helper, utils.iabTools, not in the first
// commit): what the store says the user owns. Empty unless a test has set a purchase.
package com.evlevan.crossdj.utils.iabTools;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /** The stand-in store has no price list (no network), so no item has details. */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
