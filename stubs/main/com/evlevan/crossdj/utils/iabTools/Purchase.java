// Billing stand-in (app store's billing service and its helper, utils.iabTools, not in the first
// commit): an owned item. Only a test's own call to IabHelper creates one.
package com.evlevan.crossdj.utils.iabTools;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
