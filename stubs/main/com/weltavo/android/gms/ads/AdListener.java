// Stand-in for the ads SDK's AdListener (renamed package com.weltavo.android.gms.ads), which no
// registry serves: told that a load found no ad.
package com.weltavo.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
