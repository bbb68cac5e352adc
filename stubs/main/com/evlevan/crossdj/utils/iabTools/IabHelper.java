// Billing stand-in (app store's billing service and its helper, utils.iabTools, not in the first
// commit). It stands in for the store's in-app billing service as seen through its helper, with
// no network: setup succeeds, the inventory is empty, and a purchase flow is answered "user
// cancelled", as the store answers for a user who does not pay. Only a test's own call sets a
// purchase: setTestPurchase(sku) makes an item owned, approveNextPurchase() lets the next purchase
// flow succeed; clearTestPurchases() forgets both. Answers come later on the main thread, as the
// service's do.
package com.evlevan.crossdj.utils.iabTools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private static final String TAG = "IabHelper";

    // The stand-in store's record of what the user owns, shared by every helper like the store's.
    private static final Set<String> ownedSkus = new LinkedHashSet<>();
    private static boolean nextPurchaseApproved = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;
    private boolean disposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Both arguments are ignored here. The store's helper keeps the context and the key to bind
     * the service and check purchase signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: the store records {@code sku} as bought by the user. */
    public static synchronized void setTestPurchase(String sku) {
        ownedSkus.add(sku);
    }

    /** For tests only: the next purchase flow is paid and completes. */
    public static synchronized void approveNextPurchase() {
        nextPurchaseApproved = true;
    }

    /** For tests only: back to a user who owns nothing. */
    public static synchronized void clearTestPurchases() {
        ownedSkus.clear();
        nextPurchaseApproved = false;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * querySkuDetails and both sku lists are ignored here, so only owned items come back and never
     * any sku details.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) {
        Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (String sku : ownedSkus) {
                inventory.addPurchase(new Purchase(sku));
            }
        }
        return inventory;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        queryInventory(querySkuDetails, null, null));
            }
        });
    }

    public boolean checkInAppBought(Activity act, String sku) {
        synchronized (IabHelper.class) {
            return ownedSkus.contains(sku);
        }
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        final IabResult result;
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            if (ownedSkus.contains(sku)) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned.");
            } else if (nextPurchaseApproved) {
                nextPurchaseApproved = false;
                ownedSkus.add(sku);
                purchase = new Purchase(sku);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } else {
                result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
            }
        }
        logDebug("Purchase flow for " + sku + ": " + result);
        final Purchase finalPurchase = purchase;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, finalPurchase);
            }
        });
    }

    /** The flow answers by itself and starts no activity, so no result is ever ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
        handler.removeCallbacksAndMessages(null);
    }

    private void post(Runnable answer) {
        if (!disposed) {
            handler.post(answer);
        }
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(TAG, msg);
        }
    }
}
