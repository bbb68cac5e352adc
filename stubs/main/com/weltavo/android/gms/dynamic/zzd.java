// Stand-in for com.weltavo.android.gms.dynamic.zzd, the binder-backed object wrapper of the
// renamed Play services copy (firebase/crash/internal/zzd and internal/zzcl pass it across binders).
package com.weltavo.android.gms.dynamic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface zzd extends IInterface {

    abstract class zza extends Binder implements zzd {

        public static zzd zzfd(IBinder binder) {
            return zzcd(binder);
        }

        /**
         * Null for a null binder; a local wrapper is returned as is, any other binder is wrapped.
         */
        public static zzd zzcd(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            if (binder instanceof zzd) {
                return (zzd) binder;
            }
            return new zzd() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
