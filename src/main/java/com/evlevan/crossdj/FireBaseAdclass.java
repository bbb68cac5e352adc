package com.evlevan.crossdj;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weltavo.android.gms.ads.AdListener;
import com.weltavo.android.gms.ads.AdRequest;
import com.weltavo.android.gms.ads.AdSize;
import com.weltavo.android.gms.ads.AdView;

/**
 * Puts a banner ad at the bottom of an activity's content, unless the user is ad-free (the stop-ads
 * pack, alone or with all features, bought in the store, or the ad-free version paid with
 * PaymentActivity, the way out of ads of the full app). A banner that gets no ad is taken away.
 */
public class FireBaseAdclass {

    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    public void DistributAds(Activity activity) {
        // Either flag is enough; then no view is added at all.
        if (InAppBillingManager.inAppInformation.get(InAppBillingManager.SKU_STOP_PUB).isOwnedByUser()
                || new PrefManager(activity).isAdFreeVersion()) {
            return;
        }
        // This cast only holds because the activity's content root is a FrameLayout.
        final FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        final AdView adView = new AdView(activity);
        // Fixed 320 x 50 banner.
        adView.setAdSize(new AdSize(320, 50));
        adView.setAdUnitId(AD_UNIT_ID);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // the screen's own views are added later, above the banner
                adView.bringToFront();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The view is removed before it is destroyed, so a banner that got no ad leaves no
                // empty strip at the bottom.
                content.removeView(adView);
                adView.destroy();
            }
        });
        // Full width, as tall as the banner, pinned to the bottom of the content.
        content.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        adView.loadAd(new AdRequest.Builder().build());
    }
}
