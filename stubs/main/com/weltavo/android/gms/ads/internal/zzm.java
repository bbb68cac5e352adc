// Stand-in for com.weltavo.android.gms.ads.internal.zzm, the ad configuration parcel that
// ads/internal/zzn writes and reads (field ids 1 to 7, in constructor order).
package com.weltavo.android.gms.ads.internal;

public class zzm {
    public final int versionCode;
    public final boolean zztH;
    public final boolean zztI;
    public final String zztJ;
    public final boolean zztK;
    public final float zztL;
    public final int zztM;

    public zzm(int versionCode, boolean zztH, boolean zztI, String zztJ, boolean zztK, float zztL,
            int zztM) {
        this.versionCode = versionCode;
        this.zztH = zztH;
        this.zztI = zztI;
        this.zztJ = zztJ;
        this.zztK = zztK;
        this.zztL = zztL;
        this.zztM = zztM;
    }
}
