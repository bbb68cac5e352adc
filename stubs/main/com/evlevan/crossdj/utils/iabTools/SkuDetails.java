// Billing stand-in (app store's billing service and its helper, utils.iabTools, not in the first
// commit): an item's listed price. The stand-in store lists none (no network), so inventories
// carry no details; the type is kept for InAppBillingManager's reads.
package com.evlevan.crossdj.utils.iabTools;

public class SkuDetails {
    private final String price;
    private final String currency;
    private final double priceAmount;

    SkuDetails(String price, String currency, double priceAmount) {
        this.price = price;
        this.currency = currency;
        this.priceAmount = priceAmount;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public double getPriceAmout() {
        return priceAmount;
    }
}
