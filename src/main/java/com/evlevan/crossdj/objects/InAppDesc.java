/*
 * Holds the display data of one in-app purchase item. The SKU and the resource ids are fixed at
 * construction, while the price string and the ownership flag stay mutable so that later lookups
 * can fill them in.
 */
package com.evlevan.crossdj.objects;

public class InAppDesc {
    private int inAppTitleResourceId;
    private int inAppDescResourceId;
    private int inAppLogoResourceId;
    private int inAppBackgroundResourceId;
    private int inAppCommercialPopupId;
    private String sku;
    /**
     * Null until setInAppPrice supplies it.
     */
    private String inAppPrice;

    /**
     * False until setOwnedByUser is called.
     */
    private boolean ownedByUser;

    /**
     * The arguments come in a different order from the fields: SKU first, then title, description,
     * background, logo and popup ids. Swapping the background and logo arguments still compiles
     * but stores each id under the other getter.
     */
    public InAppDesc(String sku, int inAppTitleResourceId, int inAppDescResourcId, int inAppBackgroundResourceId, int inAppLogoResourceId, int inAppCommercialPopupId) {
        this.inAppTitleResourceId = inAppTitleResourceId;
        this.inAppDescResourceId = inAppDescResourcId;
        this.inAppBackgroundResourceId = inAppBackgroundResourceId;
        this.inAppLogoResourceId = inAppLogoResourceId;
        this.inAppCommercialPopupId = inAppCommercialPopupId;
        this.sku = sku;
    }

    public int getInAppTitleResourceId() {
        return inAppTitleResourceId;
    }

    public int getInAppDescResourceId() {
        return inAppDescResourceId;
    }

    public String getInAppPrice() {
        return inAppPrice;
    }

    public int getInAppBackgroundResourceId() {
        return inAppBackgroundResourceId;
    }

    public int getInAppLogoResourceId() {
        return inAppLogoResourceId;
    }

    public void setInAppPrice(String inAppPrice) {
        this.inAppPrice = inAppPrice;
    }

    public int getInAppCommercialPopupId() {
        return inAppCommercialPopupId;
    }

    public boolean isOwnedByUser() {
        return ownedByUser;
    }

    public void setOwnedByUser(boolean ownedByUser) {
        this.ownedByUser = ownedByUser;
    }

    public String getSku() {
        return sku;
    }
}
