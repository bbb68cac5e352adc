// Stand-in for com.weltavo.android.gms.common.internal.safeparcel.zzc, the SafeParcel writer as
// ads/internal/zzn calls it. Its own plain format, read back by zzb: an object is a length then
// its fields; a field is its id, a length, then the value.
package com.weltavo.android.gms.common.internal.safeparcel;

import android.os.Parcel;

public class zzc {

    /** Starts an object or a field body: writes a length placeholder and returns its position. */
    public static int zzaV(Parcel parcel) {
        int start = parcel.dataPosition();
        parcel.writeInt(0);
        return start;
    }

    /** Ends what zzaV started at start: fills in its length. */
    public static void zzJ(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start);
        parcel.writeInt(end - start - 4);
        parcel.setDataPosition(end);
    }

    private static int startField(Parcel parcel, int id) {
        parcel.writeInt(id);
        return zzaV(parcel);
    }

    public static void zzc(Parcel parcel, int id, int value) {
        int start = startField(parcel, id);
        parcel.writeInt(value);
        zzJ(parcel, start);
    }

    public static void zza(Parcel parcel, int id, boolean value) {
        int start = startField(parcel, id);
        parcel.writeInt(value ? 1 : 0);
        zzJ(parcel, start);
    }

    public static void zza(Parcel parcel, int id, float value) {
        int start = startField(parcel, id);
        parcel.writeFloat(value);
        zzJ(parcel, start);
    }

    /**
     * A null value is left out, or written as an empty field when writeNull is set; both read
     * back as null.
     */
    public static void zza(Parcel parcel, int id, String value, boolean writeNull) {
        if (value == null && !writeNull) {
            return;
        }
        int start = startField(parcel, id);
        if (value != null) {
            parcel.writeString(value);
        }
        zzJ(parcel, start);
    }
}
