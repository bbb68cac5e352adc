/*
 * Deprecated base callbacks inherited by banner and interstitial listeners: screen presentation,
 * dismissal, failure and leaving the app.
 */
package com.weltavo.ads.mediation.customevent;

@Deprecated
public interface CustomEventListener {
    public void onDismissScreen();
    public void onFailedToReceiveAd();
    public void onLeaveApplication();
    public void onPresentScreen();
}
