/*
 * Deprecated interstitial callbacks, adding a no-argument ad-received notification to the base
 * listener.
 */
package com.weltavo.ads.mediation.customevent;

@Deprecated
public interface CustomEventInterstitialListener extends CustomEventListener {
    void onReceivedAd();
}
