// Stand-in for com.weltavo.android.gms.location.zzv, a geofence removal request: by pending intent
// or by request ids (internal/zzaro); nothing reads them here, so it keeps neither.
package com.weltavo.android.gms.location;

import android.app.PendingIntent;

import java.util.List;

public class zzv {
    private zzv() {
    }

    public static zzv zzb(PendingIntent pendingIntent) {
        return new zzv();
    }

    public static zzv zzC(List<String> geofenceRequestIds) {
        return new zzv();
    }
}
