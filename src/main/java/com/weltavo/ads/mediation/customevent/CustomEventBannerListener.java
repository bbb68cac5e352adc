/*
 * Deprecated banner callbacks, adding click and received-view notifications to the base listener.
 */
package com.weltavo.ads.mediation.customevent;

import android.view.View;

@Deprecated
public interface CustomEventBannerListener extends CustomEventListener {
    public void onClick();
    public void onReceivedAd(View view);
}
