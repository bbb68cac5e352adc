// Stand-in for com.weltavo.android.gms.location.zzv, a geofence removal request: by pending intent
// or by request ids (internal/zzaro).
package com.weltavo.android.gms.location;

import android.app.PendingIntent;

import java.util.List;

public class zzv {
    private final List<String> geofenceRequestIds;
    private final PendingIntent pendingIntent;

    private zzv(List<String> geofenceRequestIds, PendingIntent pendingIntent) {
        this.geofenceRequestIds = geofenceRequestIds;
        this.pendingIntent = pendingIntent;
    }

    public static zzv zzb(PendingIntent pendingIntent) {
        return new zzv(null, pendingIntent);
    }

    public static zzv zzC(List<String> geofenceRequestIds) {
        return new zzv(geofenceRequestIds, null);
    }
}
