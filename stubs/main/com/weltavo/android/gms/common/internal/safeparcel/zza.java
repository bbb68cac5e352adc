// Stand-in for com.weltavo.android.gms.common.internal.safeparcel.zza, the SafeParcel reader as
// firebase/crash/internal/zzc calls it. Java source cannot nest a class zza in a class zza, so
// the overread exception zza.zza is zzb.zza, inherited; so are the field readers zzg, zzq and zzb.
package com.weltavo.android.gms.common.internal.safeparcel;

import android.os.Parcel;

public class zza extends zzb {

    /** Reads an object's length; returns where the object ends. */
    public static int zzcr(Parcel parcel) {
        return zzaU(parcel);
    }

    /** Reads a field header. */
    public static int zzcq(Parcel parcel) {
        return zzaT(parcel);
    }

    /** The field id of a header. */
    public static int zzgu(int header) {
        return zzcW(header);
    }
}
