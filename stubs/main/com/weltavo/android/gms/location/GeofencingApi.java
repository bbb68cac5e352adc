// Stand-in for com.weltavo.android.gms.location.GeofencingApi, which internal/zzaro implements.
package com.weltavo.android.gms.location;

import android.app.PendingIntent;

import com.weltavo.android.gms.common.api.GoogleApiClient;
import com.weltavo.android.gms.common.api.PendingResult;
import com.weltavo.android.gms.common.api.Status;

import java.util.List;

public interface GeofencingApi {
    PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest geofencingRequest,
            PendingIntent pendingIntent);

    @Deprecated
    PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences,
            PendingIntent pendingIntent);

    PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent);

    PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds);
}
