// Stand-in for com.weltavo.firebase.crash.FirebaseCrash, the crash reporter that
// firebase/crash/internal/zzf reports uncaught exceptions to. No reporting service is here.
package com.weltavo.firebase.crash;

import com.weltavo.firebase.crash.internal.zzb;

public class FirebaseCrash {

    /** Reports the throwable; fails with zzb, as reporting is not available. */
    public void zzi(Throwable throwable) throws zzb {
        throw new zzb("Crash reporting is not available");
    }
}
