// Stand-in for com.weltavo.android.gms.common.internal.zzaa, the precondition checks
// (firebase/crash/internal/zze).
package com.weltavo.android.gms.common.internal;

public final class zzaa {

    /** Fails on a null reference, else returns it. */
    public static <T> T zzy(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
