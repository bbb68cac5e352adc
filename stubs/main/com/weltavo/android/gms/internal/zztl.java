// Stand-in for com.weltavo.android.gms.internal.zztl, the loader of a dynamite module
// (firebase/crash/internal/zze). No module is installed here, so loading always fails.
package com.weltavo.android.gms.internal;

import android.content.Context;
import android.os.IBinder;

public final class zztl {

    /** The version policy zze loads the crash module with. */
    public static final Object Qo = new Object();

    private zztl() {
    }

    public static zztl zza(Context context, Object versionPolicy, String moduleId) throws zza {
        throw new zza("Module " + moduleId + " is not available");
    }

    /** The binder of the named class of the module. */
    public IBinder zzjd(String className) throws zza {
        throw new zza("Class " + className + " is not available");
    }

    public static class zza extends Exception {
        zza(String message) {
            super(message);
        }
    }
}
