// Stand-in for com.weltavo.android.gms.location.LocationServices, whose nested zza is the base of
// internal/zzaro's geofencing calls.
package com.weltavo.android.gms.location;

import android.os.RemoteException;

import com.weltavo.android.gms.common.api.GoogleApiClient;
import com.weltavo.android.gms.common.api.PendingResult;
import com.weltavo.android.gms.common.api.Result;
import com.weltavo.android.gms.common.api.Status;
import com.weltavo.android.gms.internal.zzaru;

public class LocationServices {

    /**
     * A location call queued on a client: it runs against the location client and its outcome is a
     * Status.
     */
    public abstract static class zza implements PendingResult<Status> {
        public zza(GoogleApiClient client) {
        }

        protected abstract void zza(zzaru locationClient) throws RemoteException;

        /** The Result of the call when it ends with the given Status. */
        public abstract Result zzc(Status status);
    }
}
