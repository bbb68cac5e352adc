// Stand-in for com.weltavo.android.gms.common.api.GoogleApiClient, the service connection that
// internal/zzaro queues its geofencing calls on.
package com.weltavo.android.gms.common.api;

public abstract class GoogleApiClient {

    /**
     * Queues the call to run once connected and returns it.
     */
    public abstract <T extends PendingResult<?>> T zzb(T call);
}
