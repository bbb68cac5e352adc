/*
 * Adds and removes geofences through a GoogleApiClient by wrapping each request in an operation
 * object that the client runs against a zzaru location client. Every public method returns the
 * PendingResult that client.zzb gives back for such an operation. The list-based add builds a
 * GeofencingRequest and reuses the request-based add. Both remove overloads turn their argument
 * into a zzv request and share one submission path in zza.
 */
package com.weltavo.android.gms.internal;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.weltavo.android.gms.common.api.GoogleApiClient;
import com.weltavo.android.gms.common.api.PendingResult;
import com.weltavo.android.gms.common.api.Result;
import com.weltavo.android.gms.common.api.Status;
import com.weltavo.android.gms.location.Geofence;
import com.weltavo.android.gms.location.GeofencingApi;
import com.weltavo.android.gms.location.GeofencingRequest;
import com.weltavo.android.gms.location.LocationServices;

import java.util.List;

/**
 * An implementation of {@link GeofencingApi} that forwards requests to the location service.
 */
public class zzaro implements GeofencingApi {
    
    /**
     * Base for the operations built here; its Result is the Status it was given, unchanged.
     */
    private static abstract class zza
    extends LocationServices.zza {
     public zza(GoogleApiClient client) {
         super(client);
     }
     
     @Override
     public Result zzc(Status status) {
         return zzb(status);
     }
     
     public Status zzb(Status status){
         return status;
     }
}

    @Override
    public PendingResult<Status> addGeofences(GoogleApiClient client,
            final GeofencingRequest geofencingRequest, final PendingIntent pendingIntent) {
        // The anonymous operation captures the final request and intent. When it runs against the
        // location client, it forwards them with itself as the third argument.
        return client.zzb(new zza(client) {
            @Override
            protected void zza(zzaru locationClient) throws RemoteException {
                locationClient.zza(geofencingRequest, pendingIntent, this);
            }
        });
    }

    @Override
    @Deprecated
    public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences,
            PendingIntent pendingIntent) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.addGeofences(geofences);
        // Fixes the initial trigger at 5; callers who need another value must build a
        // GeofencingRequest and use the overload above.
        builder.setInitialTrigger(5);
        return addGeofences(client, builder.build(), pendingIntent);
    }

    @Override
    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        // Removal by intent and removal by ids differ only in the zzv factory used, zzb here and
        // zzC below.
        return zza(client, com.weltavo.android.gms.location.zzv.zzb(pendingIntent));
    }

    @Override
    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        return zza(client, com.weltavo.android.gms.location.zzv.zzC(geofenceRequestIds));
    }

    /**
     * Shared removal path: wraps an already built zzv request in an operation and submits it
     * through client.zzb.
     */
    public PendingResult<Status> zza(GoogleApiClient client, 
            final com.weltavo.android.gms.location.zzv request) {
        return client.zzb(new zza(client) {
            @Override
            protected void zza(zzaru locationClient) throws RemoteException {
                locationClient.zza(request, this);
            }
        });
    }

}
