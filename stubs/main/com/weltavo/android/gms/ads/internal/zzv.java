// Stand-in for com.weltavo.android.gms.ads.internal.zzv, the ads helpers that
// ads/internal/overlay/zzf gets through zzcG and zzcJ.
package com.weltavo.android.gms.ads.internal;

import android.content.Context;
import android.content.Intent;

public class zzv {

    public static class AdLauncher {
        /** Opens what an ad launches. Plain stand-in: there is no ad, so nothing opens. */
        public void zza(Context context, Object launchInfo, Object listener) {
        }
    }

    public static class ActivityStarter {
        public void zzb(Context context, Intent intent) {
            context.startActivity(intent);
        }
    }

    private static final AdLauncher adLauncher = new AdLauncher();
    private static final ActivityStarter activityStarter = new ActivityStarter();

    public static AdLauncher zzcG() {
        return adLauncher;
    }

    public static ActivityStarter zzcJ() {
        return activityStarter;
    }
}
