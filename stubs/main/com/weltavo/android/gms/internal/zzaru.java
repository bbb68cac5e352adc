// Stand-in for com.weltavo.android.gms.internal.zzaru, the location client that internal/zzaro's
// calls run against; each call hands the reply to the given pending result.
package com.weltavo.android.gms.internal;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.weltavo.android.gms.common.api.PendingResult;
import com.weltavo.android.gms.common.api.Status;
import com.weltavo.android.gms.location.GeofencingRequest;
import com.weltavo.android.gms.location.zzv;

public interface zzaru {
    void zza(GeofencingRequest request, PendingIntent pendingIntent, PendingResult<Status> result)
            throws RemoteException;

    void zza(zzv request, PendingResult<Status> result) throws RemoteException;
}
