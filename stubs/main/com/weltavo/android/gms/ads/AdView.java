// Stand-in for the ads SDK's banner AdView (renamed package com.weltavo.android.gms.ads), which no
// registry serves: a plain empty view that loads nothing; a load is answered "no fill", unless a
// test called setTestFill(true): then loads are answered "loaded" (the view stays empty).
package com.weltavo.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private static boolean testFill = false;

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** For tests only: whether the following loads get an ad. */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The SDK fetches an ad; here only a posted answer comes: loaded under testFill, else no fill.
     */
    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null && testFill) {
                    adListener.onAdLoaded();
                } else if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }
}
