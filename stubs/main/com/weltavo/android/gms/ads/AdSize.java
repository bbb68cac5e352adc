// Stand-in for the ads SDK's AdSize (renamed package com.weltavo.android.gms.ads), which no
// registry serves: an ad's width and height in dp, which the stand-in views do not use.
package com.weltavo.android.gms.ads;

public class AdSize {

    public AdSize(int width, int height) {
    }
}
