// Stand-in for com.weltavo.android.gms.ads.internal.overlay.AdOverlayInfoParcel, what an ad overlay
// shows (ads/internal/overlay/zzf opens one).
package com.weltavo.android.gms.ads.internal.overlay;

import android.content.Intent;

public class AdOverlayInfoParcel {

    public interface ClickListener {
        void onAdClicked();
    }

    public static class ClientInfo {
        public boolean zzYd;
    }

    /** The overlay type; 4 with no zzMY opens no overlay. */
    public int zzNf;
    /** What the overlay shows, or null. */
    public Object zzMY;
    /** Told of the click, or null. */
    public ClickListener zzMX;
    /** What zzNf 4 launches instead of an overlay, with zzNe. */
    public Object zzMW;
    public Object zzNe;
    /** zzYd: whether the overlay uses the client jar. */
    public ClientInfo zzvf;

    /**
     * Puts the overlay info into the intent that opens the overlay. Plain stand-in: nothing reads
     * it, as no overlay activity exists, so nothing is put.
     */
    public static void zza(Intent intent, AdOverlayInfoParcel overlayInfo) {
    }
}
