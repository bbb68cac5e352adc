// Stand-in for the ads SDK's AdSize (renamed package com.weltavo.android.gms.ads), which no
// registry serves: an ad's width and height in dp.
package com.weltavo.android.gms.ads;

public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
