// Stand-in for com.weltavo.android.gms.common.util.zzs, the platform version checks
// (ads/internal/overlay/zzf).
package com.weltavo.android.gms.common.util;

import android.os.Build;

public final class zzs {

    /**
     * True from Lollipop on; before it, overlay/zzf adds FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET,
     * which Lollipop deprecated.
     */
    public static boolean zzyH() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
