// Stand-in for com.weltavo.android.gms.common.internal.safeparcel.zzb, which is the SafeParcel
// reader as ads/internal/zzn calls it and the writer as firebase/crash/internal/zzc calls it.
// Reads the format zzc writes.
package com.weltavo.android.gms.common.internal.safeparcel;

import android.os.Parcel;

public class zzb {

    /** Thrown when the fields read run past the end of their object. */
    public static class zza extends RuntimeException {
        public zza(String message, Parcel parcel) {
            super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
        }
    }

    // Reader

    /** Reads an object's length; returns where the object ends. */
    public static int zzaU(Parcel parcel) {
        int length = parcel.readInt();
        return parcel.dataPosition() + length;
    }

    /** Reads a field header, which here is the field id alone; the length follows. */
    public static int zzaT(Parcel parcel) {
        return parcel.readInt();
    }

    /** The field id of a header. */
    public static int zzcW(int header) {
        return header;
    }

    public static int zzg(Parcel parcel, int header) {
        parcel.readInt();
        return parcel.readInt();
    }

    public static boolean zzc(Parcel parcel, int header) {
        parcel.readInt();
        return parcel.readInt() != 0;
    }

    public static float zzl(Parcel parcel, int header) {
        parcel.readInt();
        return parcel.readFloat();
    }

    /** An empty field is a null String. */
    public static String zzq(Parcel parcel, int header) {
        int length = parcel.readInt();
        return length == 0 ? null : parcel.readString();
    }

    /** Skips a field. */
    public static void zzb(Parcel parcel, int header) {
        int length = parcel.readInt();
        parcel.setDataPosition(parcel.dataPosition() + length);
    }

    // Writer

    public static int zzcs(Parcel parcel) {
        return com.weltavo.android.gms.common.internal.safeparcel.zzc.zzaV(parcel);
    }

    public static void zzc(Parcel parcel, int id, int value) {
        com.weltavo.android.gms.common.internal.safeparcel.zzc.zzc(parcel, id, value);
    }

    public static void zza(Parcel parcel, int id, String value, boolean writeNull) {
        com.weltavo.android.gms.common.internal.safeparcel.zzc.zza(parcel, id, value, writeNull);
    }

    public static void zzaj(Parcel parcel, int start) {
        com.weltavo.android.gms.common.internal.safeparcel.zzc.zzJ(parcel, start);
    }
}
