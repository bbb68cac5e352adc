/*
 * Routes an ad overlay request: a type-4 overlay without zzMY is handled in place through zzcG(),
 * and any other overlay is packed with its extras into an Intent for AdActivity and passed to
 * zzcJ().zzb.
 */
package com.weltavo.android.gms.ads.internal.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.weltavo.android.gms.internal.zzmb;

@zzmb
public class zzf {

    /**
     * Always passes true, so the intent's "shouldCallOnOverlayOpened" extra is true.
     */
    public void zza(Context context, AdOverlayInfoParcel overlayInfo) {
        zza(context, overlayInfo, true);
    }

    public void zza(Context context, AdOverlayInfoParcel overlayInfo, boolean onOverlayOpenedFlag) {
        // In this case no intent is built: the optional zzMX listener gets onAdClicked first, then
        // zzMW and zzNe go to zzcG().zza.
        if (overlayInfo.zzNf == 4 && overlayInfo.zzMY == null) {
            if (overlayInfo.zzMX != null) {
                overlayInfo.zzMX.onAdClicked();
            }
            com.weltavo.android.gms.ads.internal.zzv.zzcG().zza(context, overlayInfo.zzMW, overlayInfo.zzNe);
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(context, "com.weltavo.android.gms.ads.AdActivity");
        intent.putExtra("com.weltavo.android.gms.ads.internal.overlay.useClientJar", overlayInfo.zzvf.zzYd);
        intent.putExtra("shouldCallOnOverlayOpened", onOverlayOpenedFlag);
        AdOverlayInfoParcel.zza(intent, overlayInfo);
        if (!com.weltavo.android.gms.common.util.zzs.zzyH()) {
            intent.addFlags(524288);
        }
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context needs a new task
            intent.addFlags(268435456);
        }
        com.weltavo.android.gms.ads.internal.zzv.zzcJ().zzb(context, intent);
    }
}
