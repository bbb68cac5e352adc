// Billing stand-in (app store's billing service and its helper, utils.iabTools, not in the first
// commit): an item's listed price. The stand-in store lists none (no network), so inventories
// carry no details and none is ever made; the type is kept for InAppBillingManager's reads.
package com.evlevan.crossdj.utils.iabTools;

public abstract class SkuDetails {

    public abstract String getPrice();

    public abstract String getCurrency();

    public abstract double getPriceAmout();
}
