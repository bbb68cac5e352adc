/*
 * Tracks which in-app packs the user owns, keeps that state in a static catalog of InAppDesc
 * entries and in the static FULL_APP and IS_SUPPORTED flags, and drives purchases through an
 * IabHelper. The constructor starts asynchronous billing setup; on success it queries the
 * inventory, and the results pass through retrieveUserInApp into the catalog. Query listeners
 * registered before the query ends are queued and called once; those registered later are answered
 * at once from inventoryQueryState. Purchase listeners get one callback for each SKU that becomes
 * owned, whether from a purchase, an inventory query or the full-features or gift rules.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.devices.MidiDeviceManager;
import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdj.utils.iabTools.IabHelper;
import com.evlevan.crossdj.utils.iabTools.IabResult;
import com.evlevan.crossdj.utils.iabTools.Inventory;
import com.evlevan.crossdj.utils.iabTools.Purchase;
import com.evlevan.crossdj.utils.iabTools.SkuDetails;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InAppBillingManager {

	// Debug tag, for logging
	static final String TAG = "InAppBilling";

    // flag to know if all inapp are bought by default
	public static boolean FULL_APP = false;
	/**
	 * Shared by every instance. Set to false when setup fails or throws and to true when setup
	 * succeeds; buyInapp refuses to start a purchase while it is false.
	 */
	public static boolean IS_SUPPORTED = true;
    /**
     * Key of a boolean in the default SharedPreferences, false when absent. When true, every pack
     * except SKU_STOP_PUB counts as owned and purchases of those packs are refused.
     */
    public static final String PREF_GIFT_VERSION = "gift_version";

    /**
     * Kept out of inAppInformation, so loops over the catalog never reach it. It shares the SKU
     * string of SKU_UNLIMITED_TRACKS, which is how its ownership is read from the inventory.
     * Owning it hides ads and, without full features, also grants SKU_STOP_PUB.
     */
    public static InAppDesc oldUnlimitedTracks = new InAppDesc("unlimited_tracks", R.string.store_inapp_collection_title, R.string.store_inapp_collection_desc, R.drawable.inapp_collection, R.drawable.picto_collection, R.drawable.popup_full_collection);

    public static final String SKU_FULL_FEATURES = "full_features";
    public static final String SKU_FX_BEAT_PACK = "fx_pack_beat";
    public static final String SKU_FX_MORPH_PACK = "fx_pack_morphing";
    public static final String SKU_FX_ESSENTIAL_PACK = "fx_pack_delayfilter";
    public static final String SKU_KEY_LOCK = "key_lock";
    public static final String SKU_RECORD = "unlimited_record";
    public static final String SKU_SAMPLER = "sampler";
    public static final String SKU_STOP_PUB = "stop_pub";
    public static final String SKU_AUTOMIX = "automix";
    public static final String SKU_ADVANCED_AUDIO = "advanced_audio";
    public static final String SKU_UNLIMITED_TRACKS = "unlimited_tracks";

    /**
     * A LinkedHashMap keeps the insertion order of the static block, so getInAppDetailsSync's
     * returned list and every ownership loop follow that order.
     */
    public static final Map<String,InAppDesc> inAppInformation = new LinkedHashMap<>();
    static{
        inAppInformation.put(SKU_FULL_FEATURES, new InAppDesc(SKU_FULL_FEATURES, R.string.store_inapp_all_features_title, R.string.store_inapp_all_features_desc, R.drawable.inapp_all_features, 0, R.drawable.popup_full_features));
        inAppInformation.put(SKU_STOP_PUB, new InAppDesc(SKU_STOP_PUB, R.string.store_inapp_stop_pub_title, R.string.store_inapp_stop_pub_desc, 0, R.drawable.picto_stop_pub, R.drawable.popup_stop_pub));

        inAppInformation.put(SKU_SAMPLER, new InAppDesc(SKU_SAMPLER, R.string.store_inapp_sampler_title, R.string.store_inapp_sampler_desc, R.drawable.inapp_sampler, R.drawable.picto_inapp_sampler, R.drawable.popup_sampler));
        inAppInformation.put(SKU_RECORD, new InAppDesc(SKU_RECORD, R.string.store_inapp_record_title, R.string.store_inapp_record_desc, R.drawable.inapp_record, R.drawable.picto_record, R.drawable.popup_record));

        // FX modes
        inAppInformation.put(SKU_FX_ESSENTIAL_PACK, new InAppDesc(SKU_FX_ESSENTIAL_PACK, R.string.store_inapp_essential_fx_title, R.string.store_inapp_essential_fx_desc, R.drawable.inapp_essential_fx, R.drawable.picto_essential_fx, R.drawable.popup_essential_fx));
        inAppInformation.put(SKU_FX_BEAT_PACK, new InAppDesc(SKU_FX_BEAT_PACK, R.string.store_inapp_beat_fx_title, R.string.store_inapp_beat_fx_desc, R.drawable.inapp_beat_fx, R.drawable.picto_beats_fx, R.drawable.popup_beat_fx));
        inAppInformation.put(SKU_FX_MORPH_PACK, new InAppDesc(SKU_FX_MORPH_PACK, R.string.store_inapp_morph_fx_title, R.string.store_inapp_morph_fx_desc, R.drawable.inapp_morph_fx, R.drawable.picto_morph_fx, R.drawable.popup_morph_fx));

        inAppInformation.put(SKU_AUTOMIX, new InAppDesc(SKU_AUTOMIX, R.string.store_inapp_automix_title, R.string.store_inapp_automix_desc, R.drawable.inapp_automix, R.drawable.picto_automix, R.drawable.popup_automix));
        inAppInformation.put(SKU_ADVANCED_AUDIO, new InAppDesc(SKU_ADVANCED_AUDIO, R.string.store_inapp_advanced_audio_title, R.string.store_inapp_advanced_audio_desc, R.drawable.inapp_advanced_audio, R.drawable.picto_advanced_audio, R.drawable.popup_advanced_audio){
            @Override
            public boolean isOwnedByUser() {
                // On API 23 or later the advanced audio pack also counts as owned while
                // MidiDeviceManager.geminiMix2Go is true, even without a purchase; below API 23
                // only the stored ownership counts.
                return Build.VERSION.SDK_INT>=23 ? super.isOwnedByUser() || MidiDeviceManager.geminiMix2Go : super.isOwnedByUser();
            }
        });
        inAppInformation.put(SKU_KEY_LOCK, new InAppDesc(SKU_KEY_LOCK, R.string.store_inapp_keylock_title, R.string.store_inapp_keylock_desc, R.drawable.inapp_key_lock, R.drawable.picto_inapp_keylock, R.drawable.popup_keylock));
    }

    /**
     * Should check is the pack {@code sku} is bought or not.
     * @param sku the sku of the pack to be checked.
     * @return true if the pack is bought, false if not.
     */
    public static boolean isPackPurchased(String sku){
        // The sku must be a key of inAppInformation: any other value, including
        // SKU_UNLIMITED_TRACKS, makes get return null and the call throw a NullPointerException
        // unless FULL_APP is true.
        return FULL_APP || inAppInformation.get(sku).isOwnedByUser();
    }

    public static boolean shouldDisplayAds() {
        // Ads are hidden as soon as any one of four things holds: FULL_APP, the legacy
        // unlimited-tracks purchase, the stop-pub pack or the full-features pack.
        return !(FULL_APP || oldUnlimitedTracks.isOwnedByUser() || inAppInformation.get(InAppBillingManager.SKU_STOP_PUB).isOwnedByUser() || inAppInformation.get(SKU_FULL_FEATURES).isOwnedByUser());
    }

	private Context applicationContext;
    /**
     * 0 while the first inventory query is pending, 1 after it succeeds and -1 after setup or the
     * query fails; registerOrCallQueryInventoryListener reads it to choose between queueing and
     * calling at once.
     */
    private int inventoryQueryState = 0;
    /**
     * A HashSet, so adding the same listener twice keeps one copy, and the order of notifications
     * is not defined.
     */
    Set<QueryInAppBillingListener> queryInAppListeners = new HashSet<>();
    Set<InAppBillingListener> inAppBillingListeners = new HashSet<>();

    private boolean mDebugLog = false;
	private IabHelper mHelper;

    /**
     * Blocking call: queries the inventory with SKU details, so it should not run on the main
     * thread. Any exception is printed and swallowed, and the catalog is returned in whatever
     * state it reached.
     */
    public List<InAppDesc> getInAppDetailsSync() {
        try {
            List<String> skus = new ArrayList<>(inAppInformation.keySet());
            Inventory i = mHelper.queryInventory(true, skus, null);
            Purchase fullFeaturePurchase = i.getPurchase(SKU_FULL_FEATURES);
            InAppDesc fullFeaturesDesc = inAppInformation.get(SKU_FULL_FEATURES);
            // With verifyDeveloperPayload returning true, ownership here depends only on whether
            // the inventory holds a purchase for the SKU.
            fullFeaturesDesc.setOwnedByUser(fullFeaturePurchase != null && verifyDeveloperPayload(fullFeaturePurchase));
            logDebug(fullFeaturesDesc.getSku() + " is " + (fullFeaturesDesc.isOwnedByUser() ? "Purchased" : "NOT Purchased"));

            retrieveUserInApp(i, fullFeaturesDesc);
            // Reset just before the loop, so totalPrice stays at -1, or at its previous value,
            // when the query throws earlier. For example, three other packs priced 1.99, 2.99 and
            // 0.99 give 5.97.
            totalPrice = 0;
            for (Map.Entry<String, InAppDesc> entryInApp : inAppInformation.entrySet()) {
                SkuDetails detail = i.getSkuDetails(entryInApp.getKey());
                if(detail != null) {
                    entryInApp.getValue().setInAppPrice(detail.getPrice());
                    // The full-features price is left out of the sum, and only that entry's
                    // details set the currency.
                    if (SKU_FULL_FEATURES.equals(entryInApp.getKey())) {
                        currency = detail.getCurrency();
                    } else {
                        totalPrice += detail.getPriceAmout();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new list each call, holding the same InAppDesc objects as the catalog, so changes made
        // through them reach the shared state.
        List<InAppDesc> returnedList = new LinkedList<>(inAppInformation.values());
        return returnedList;
    }

    public String getCurrency() {
        return currency;
    }

    String currency = "";
    double totalPrice = -1;
    public double getTotalPrice() {
        return totalPrice;
    }

    public void registerOrCallQueryInventoryListener(@NonNull QueryInAppBillingListener queryInAppListener) {
        // Once the state is 1 or -1 the listener is called at once with true or false and is not
        // stored.
        if(inventoryQueryState != 0) {
            queryInAppListener.onQueryDone(inventoryQueryState > 0);
        }else{
            queryInAppListeners.add(queryInAppListener);
        }
    }

    private void callFirstQueryListenerAndClear(boolean success) {
        for (QueryInAppBillingListener queryInAppListener: queryInAppListeners) {
            queryInAppListener.onQueryDone(success);
        }
        // Cleared after the calls, so each queued listener is notified at most once.
        queryInAppListeners.clear();
    }

    public interface QueryInAppBillingListener {
        void onQueryDone(boolean success);
    }

    /**
     * Two paths. When full features are owned or this is a gift version, every pack is marked
     * owned, except that in a gift version SKU_STOP_PUB keeps its real inventory state. Otherwise
     * each pack's ownership comes from the inventory, and the legacy purchase grants SKU_STOP_PUB.
     * Example: gift true and full features not owned gives all packs owned, stop-pub from the
     * inventory and oldUnlimitedTracks false.
     */
    private void retrieveUserInApp(Inventory i, InAppDesc fullFeaturesDesc) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        boolean isGiftVersion = defaultSharedPreferences.getBoolean(PREF_GIFT_VERSION, false);
        if(fullFeaturesDesc.isOwnedByUser() || isGiftVersion){
            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
            edit.putBoolean("show_popup", false);
            // commit writes synchronously, so show_popup is false on disk before any listener
            // runs.
            edit.commit();
            for (Map.Entry<String, InAppDesc> entryInApp : inAppInformation.entrySet()) {
                InAppDesc inAppDesc = entryInApp.getValue();
                // True for every SKU when this is not a gift version; for a gift version, true for
                // all but SKU_STOP_PUB.
                if(!SKU_STOP_PUB.equals(inAppDesc.getSku()) || !isGiftVersion) {
                    inAppDesc.setOwnedByUser(true);
                    logDebug(inAppDesc.getSku() + " is " + (inAppDesc.isOwnedByUser() ? "Purchased" : "NOT Purchased"));
                    for (InAppBillingListener inAppBillingListener : inAppBillingListeners) {
                        inAppBillingListener.onSuccessTransaction(inAppDesc.getSku());
                    }
                }else{
                    Purchase purchase = i.getPurchase(entryInApp.getKey());
                    inAppDesc.setOwnedByUser(purchase != null && verifyDeveloperPayload(purchase));
                }
            }
            // Outside a gift version this branch runs only when full features are owned, and that
            // also grants the legacy pack, so ads stay hidden.
            oldUnlimitedTracks.setOwnedByUser(!isGiftVersion);
        } else {
            Purchase oldFeaturesPurchase = i.getPurchase(SKU_UNLIMITED_TRACKS);
            oldUnlimitedTracks.setOwnedByUser(oldFeaturesPurchase != null && verifyDeveloperPayload(oldFeaturesPurchase));
            for (Map.Entry<String, InAppDesc> entryInApp : inAppInformation.entrySet()) {
                Purchase purchase = i.getPurchase(entryInApp.getKey());
                InAppDesc inAppDesc = entryInApp.getValue();
                inAppDesc.setOwnedByUser(purchase != null && verifyDeveloperPayload(purchase));
                // A missing stop-pub purchase is replaced by the legacy state, so the legacy buyer
                // has ads hidden through both checks.
                if(SKU_STOP_PUB.equals(inAppDesc.getSku()) && !inAppDesc.isOwnedByUser()){
                    inAppDesc.setOwnedByUser(oldUnlimitedTracks.isOwnedByUser());
                }
                logDebug(inAppDesc.getSku() + " is " + (inAppDesc.isOwnedByUser() ? "Purchased" : "NOT Purchased"));
                // Listeners hear only about owned packs on this path; packs found not owned
                // produce no callback.
                if (inAppDesc.isOwnedByUser()) {
                    for(InAppBillingListener inAppBillingListener : inAppBillingListeners) {
                        inAppBillingListener.onSuccessTransaction(inAppDesc.getSku());
                    }
                }
            }
        }
    }

    /**
     * Any later call that reaches mHelper, such as buyInapp or getInAppDetailsSync, would throw a
     * NullPointerException, so this must be the last call on the instance.
     */
    public void release(){
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}

    void logDebug(String msg) {
        if(mDebugLog)
            Log.d(TAG, msg);
    }

    /**
     * Create an in app billing manager to get all buyed extension.
     *
     * @param applicationContext The context to use to retrieve resources
     */
	public InAppBillingManager(Context applicationContext) {
        // Field initializers run before this body, so keyPart1 to keyPart3 and
        // mGotInventoryListener are already set when they are used below.
        this.applicationContext = applicationContext;

        // The public key is assembled from pieces at runtime so it isn't stored as one literal.
        keyPart1.reverse();
        // The StringBuilder fields are reversed in place; each instance starts from fresh values,
        // so this happens once per instance.
        keyPart2.reverse();
        StringBuilder base64EncodedPublicKey = new StringBuilder("MI");
        base64EncodedPublicKey.append("jANBgkqhki");
        base64EncodedPublicKey.append(keyPart1.toString());
        base64EncodedPublicKey.append(keyPart2.toString());
        // The insert runs after the appends and places its text between the first two characters
        // of the builder.
        base64EncodedPublicKey.insert(1, "IIB");
        base64EncodedPublicKey.append("YOUR_KEY_PART_4");
        base64EncodedPublicKey.append(keyPart3);
        base64EncodedPublicKey.append("YOUR_KEY_PART_5");
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(applicationContext, base64EncodedPublicKey.toString());

        // debug logging off
		mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        try {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    logDebug("Setup finished.");

                    // On failure the queued query listeners get false, and later registrations get
                    // false at once because the state becomes -1.
                    if (!result.isSuccess()) {
                        if (!FULL_APP)
                            Log.w(TAG, "Problem setting up in-app billing: " + result);
                        IS_SUPPORTED = false;
                        inventoryQueryState = -1;
                        callFirstQueryListenerAndClear(false);
                        return;
                    }

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    IS_SUPPORTED = true;
                    logDebug("Setup successful. Querying inventory.");
                    // The first query asks for no SKU details, so prices are filled only by
                    // getInAppDetailsSync.
                    mHelper.queryInventoryAsync(false, mGotInventoryListener);

                }
            });
        } catch (Exception e) {
            IS_SUPPORTED = false;
            if (!FULL_APP)
                Log.w(TAG, "Problem setting up in-app billing");
        }
	}

	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs for the first query and for each refresh started by buyInapp or
        // manageBillingResult; every run recomputes ownership and notifies purchase listeners
        // again for owned packs.
        public void onQueryInventoryFinished(IabResult result, Inventory i) {
            logDebug("Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                complain(applicationContext.getString(R.string.failed_to_query_inventory, result.toString()));
                inventoryQueryState = -1;
                callFirstQueryListenerAndClear(false);
                return;
            }

            logDebug("Query inventory was successful.");

            Purchase fullFeaturePurchase = i.getPurchase(SKU_FULL_FEATURES);
            InAppDesc fullFeaturesDesc = inAppInformation.get(SKU_FULL_FEATURES);
            fullFeaturesDesc.setOwnedByUser(fullFeaturePurchase != null && verifyDeveloperPayload(fullFeaturePurchase));

            retrieveUserInApp(i, fullFeaturesDesc);

            // Set before the queued listeners run, so any listener that registers from inside its
            // callback is answered at once.
            inventoryQueryState = 1;
            callFirstQueryListenerAndClear(true);
        }
    };

    /** Accepts every purchase; the developer payload is not checked. */
    boolean verifyDeveloperPayload(Purchase p) {
        // Because this returns true, every null check paired with it in this class decides
        // ownership alone.
        return true;
    }

    // Starts the purchase flow for the given sku.
	public void buyInapp(final String sku, Activity c) {
        // Toasts use applicationContext here because the Activity is null in this branch.
        if (c == null || sku == null) {
            alert(applicationContext.getString(R.string.there_was_an_error_during_billing_process));
			return;
		}
        if (!IS_SUPPORTED){
            alert(c.getString(R.string.billing_service_is_not_available));
            return;
        }
		try {

            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            boolean isGiftVersion = defaultSharedPreferences.getBoolean(PREF_GIFT_VERSION, false);
            // A gift version may still buy SKU_STOP_PUB; any other SKU is refused and the
            // inventory refreshed so the owned state is reapplied.
            if(isGiftVersion && !SKU_STOP_PUB.equals(sku)){
                alert(c.getString(R.string.your_version_is_already_complete_no_need_to_purchase_this_in_app));
                mHelper.queryInventoryAsync(false, mGotInventoryListener);
                return;
            }else if(mHelper.checkInAppBought(c, SKU_FULL_FEATURES)){
                alert(c.getString(R.string.value_pack_is_already_purchased_no_need_to_purchase_this_in_app));
                mHelper.queryInventoryAsync(false, mGotInventoryListener);
                return;
            }
        } catch (Exception e) {
            // An exception during these checks is printed and the purchase flow still starts.
            e.printStackTrace();
        }
        try {
		    // The result returns through the Activity's onActivityResult, which must forward it to
		    // handleActivityResult for mPurchaseFinishedListener to run.
		    mHelper.launchPurchaseFlow(c, sku, RC_REQUEST, mPurchaseFinishedListener, null);
        } catch (Exception iabe) {
            iabe.printStackTrace();
			alert(c.getString(R.string.there_was_an_error_during_billing_process));
		}
	}

    public interface InAppBillingListener {
        void onSuccessTransaction(String sku);
    }

    public void registerInAppBillingListener(InAppBillingListener inAppBillingListener){
        if(inAppBillingListener != null) {
            inAppBillingListeners.add(inAppBillingListener);
        }
    }

    public void unRegisterInAppBillingListener(InAppBillingListener inAppBillingListener){
        inAppBillingListeners.remove(inAppBillingListener);
    }

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 11111;

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		// Failures go to manageBillingResult. A success for a SKU outside the catalog is reported
		// as an error, and a known SKU is marked owned and announced.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			logDebug("Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
                manageBillingResult(result.getResponse());
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
                alert(applicationContext.getString(R.string.error_purchasing_authenticity_verification_failed));
				return;
			}
			if (purchase == null) {
				Log.e(TAG, "Error while purchasing.");
				return;
			}

            // A purchase of SKU_UNLIMITED_TRACKS lands here as null because that SKU is not a
            // catalog key.
            InAppDesc inAppDesc = inAppInformation.get(purchase.getSku());
            if(inAppDesc == null){
                Log.e(TAG, "Error while purchasing.");
                complain(applicationContext.getString(R.string.there_was_an_error_during_purchase_please_try_again_later));
                return;
            }
            logDebug("Purchase successful.");
            alert(applicationContext.getString(R.string.purchase_successful));
            inAppDesc.setOwnedByUser(true);
            for (InAppBillingListener inAppBillingListener : inAppBillingListeners) {
                if (inAppBillingListener != null)
                    inAppBillingListener.onSuccessTransaction(purchase.getSku());
            }

            // Buying full features marks every pack owned and notifies listeners for each, so
            // listeners receive SKU_FULL_FEATURES twice: once above and once in this loop.
            if (SKU_FULL_FEATURES.equals(inAppDesc.getSku())) {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                edit.putBoolean("show_popup", false);
                edit.commit();
                for (Map.Entry<String, InAppDesc> entryInApp : inAppInformation.entrySet()) {
                    InAppDesc inAppDesc1 = entryInApp.getValue();
                    inAppDesc1.setOwnedByUser(true);
                    for(InAppBillingListener inAppBillingListener : inAppBillingListeners){
                        inAppBillingListener.onSuccessTransaction(inAppDesc1.getSku());
                    }
                }
            }
		}
	};

	private StringBuilder keyPart1 = new StringBuilder("YOUR_KEY_PART_1");
	private String keyPart3 = "YOUR_KEY_PART_3";
	private StringBuilder keyPart2 = new StringBuilder("YOUR_KEY_PART_2");


    /**
     * Maps a billing response code to a toast. The codes in the first group produce none; 4 gives
     * the item-not-available message; 7 gives the already-purchased message and starts a refresh.
     */
    public void manageBillingResult(int responseCode){
        switch (responseCode) {
            // success or cancellation: nothing to report
            case -1005:
            case 0:
            case 1:
                break;
            case 4:
                alert(applicationContext.getString(R.string.there_was_an_error_during_purchase_the_item_is_not_available_));
                break;
            case 3:
            case 5:
            case 6:
            case 8:
                alert(applicationContext.getString(R.string.there_was_an_error_during_purchase_please_try_again_later));
                break;
            case 7:
                alert(applicationContext.getString(R.string.you_already_have_purchased_this_item));
                // refresh the inventory so the owned state gets restored
                mHelper.queryInventoryAsync(false, mGotInventoryListener);
                break;
            // Any other code, negative ones other than -1005 included, gets the same try-again
            // message as 3, 5, 6 and 8.
            default:
                alert(applicationContext.getString(R.string.there_was_an_error_during_purchase_please_try_again_later));
        }
    }

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        InAppBillingManager.this.logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Returns mHelper's answer, so the caller can tell whether the result belonged to the
        // billing flow.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Same behaviour as alert, with a separate name for error reports.
	 */
	void complain(String message) {
        alert(message);
	}

	/**
	 * Uses the application context, so this works without an Activity, as in the billing
	 * callbacks.
	 */
	void alert(String message) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show();
	}

}
