/*
 * Writes and reads a seven-field zzm record to and from an Android Parcel in an id-tagged block.
 * zza writes each field under ids 1 through 7, and zzb reads headers up to the block's end,
 * assigning each value by its id, so field order in the parcel does not affect the result. The ids
 * used in zza and in zzb's switch must stay matched.
 */
package com.weltavo.android.gms.ads.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.weltavo.android.gms.common.internal.safeparcel.zzb;
import com.weltavo.android.gms.common.internal.safeparcel.zzc;

public class zzn implements Parcelable.Creator {
    static void zza(zzm adConfigParcel, Parcel parcel, int flags) {
        // The returned start offset is handed to zzJ at the end to close the block, so every field
        // write must sit between these two calls.
        int start = zzc.zzaV(parcel);
        zzc.zzc(parcel, 1, adConfigParcel.versionCode);
        zzc.zza(parcel, 2, adConfigParcel.zztH);
        zzc.zza(parcel, 3, adConfigParcel.zztI);
        zzc.zza(parcel, 4, adConfigParcel.zztJ, false);
        zzc.zza(parcel, 5, adConfigParcel.zztK);
        zzc.zza(parcel, 6, adConfigParcel.zztL);
        zzc.zzc(parcel, 7, adConfigParcel.zztM);
        zzc.zzJ(parcel, start);
    }

    @Override // android.os.Parcelable.Creator
    public Object createFromParcel(Parcel parcel) {
        return zzb(parcel);
    }

    @Override // android.os.Parcelable.Creator
    public Object[] newArray(int size) {
        return zzi(size);
    }

    public zzm zzb(Parcel parcel) {
        int intValue = 0;
        // The end offset bounds the loop below, so fields belonging to later data in the parcel
        // are not consumed.
        int end = zzb.zzaU(parcel);
        String text = null;
        float floatValue = 0.0f;
        boolean thirdFlag = false;
        boolean secondFlag = false;
        boolean firstFlag = false;
        // These defaults stand when an id is absent; a parcel without id 6 yields floatValue 0.0f.
        int versionCode = 0;
        // Read fields by their ids; unknown ids are skipped.
        while (parcel.dataPosition() < end) {
            int header = zzb.zzaT(parcel);
            switch (zzb.zzcW(header)) {
                case 1:
                    versionCode = zzb.zzg(parcel, header);
                    break;
                case 2:
                    firstFlag = zzb.zzc(parcel, header);
                    break;
                case 3:
                    secondFlag = zzb.zzc(parcel, header);
                    break;
                case 4:
                    text = zzb.zzq(parcel, header);
                    break;
                case 5:
                    thirdFlag = zzb.zzc(parcel, header);
                    break;
                case 6:
                    floatValue = zzb.zzl(parcel, header);
                    break;
                case 7:
                    intValue = zzb.zzg(parcel, header);
                    break;
                default:
                    zzb.zzb(parcel, header);
                    break;
            }
        }
        // After the loop the position is at least end, so any other value means the last field ran
        // past the block and an exception is thrown instead of returning a record.
        if (parcel.dataPosition() == end) {
            // Argument order follows the constructor, not the ids: id 5 fills thirdFlag and comes
            // after text.
            return new zzm(versionCode, firstFlag, secondFlag, text, thirdFlag, floatValue, intValue);
        }
        StringBuilder sb = new StringBuilder(37);
        sb.append("Overread allowed size end=");
        sb.append(end);
        throw new zzb.zza(sb.toString(), parcel);
    }

    public zzm[] zzi(int size) {
        // The array's slots start as null, as newArray callers expect.
        return new zzm[size];
    }
}
