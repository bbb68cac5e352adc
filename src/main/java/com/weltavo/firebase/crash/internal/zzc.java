/*
 * Writes FirebaseCrashOptions into a Parcel as numbered fields (1 version code, 2 app id, 3 API
 * key) and rebuilds it by reading them back, so zza and zzwp must keep the same ids.
 */
package com.weltavo.firebase.crash.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.weltavo.android.gms.common.internal.safeparcel.zza;
import com.weltavo.android.gms.common.internal.safeparcel.zzb;

public class zzc implements Parcelable.Creator {

    static void zza(FirebaseCrashOptions options, Parcel dest, int flags) {
        // The value returned here goes to zzaj after the three field writes, so those writes must
        // stay between the two calls.
        int header = zzb.zzcs(dest);
        zzb.zzc(dest, 1, options.mVersionCode);
        zzb.zza(dest, 2, options.zzcqs(), false);
        zzb.zza(dest, 3, options.getApiKey(), false);
        zzb.zzaj(dest, header);
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return zzwp(in);
    }

    @Override
    public Object[] newArray(int size) {
        return zzafr(size);
    }

    public FirebaseCrashOptions[] zzafr(int size) {
        return new FirebaseCrashOptions[size];
    }

    public FirebaseCrashOptions zzwp(Parcel in) {
        // Fields missing from the parcel keep these defaults: version 0 and null strings.
        int versionCode = 0;
        int end = zza.zzcr(in);
        String appId = null;
        String apiKey = null;

        // Read fields by id until the end of the parcelable's block
        while(in.dataPosition() < end) {
            int field = zza.zzcq(in);
            switch(zza.zzgu(field)) {
            case 1:
                versionCode = zza.zzg(in, field);
                break;
            case 2:
                appId = zza.zzq(in, field);
                break;
            case 3:
                apiKey = zza.zzq(in, field);
                break;
            // Ids other than 1 to 3 are handed to zza.zzb rather than stored in a field.
            default:
                zza.zzb(in, field);
            }
        }

        // Ending past end means the field data ran over the block's bounds, so an exception is
        // thrown instead of returning an object.
        if(in.dataPosition() != end) {
            throw new zza.zza("Overread allowed size end=" + end, in);
        } else {
            return new FirebaseCrashOptions(versionCode, appId, apiKey);
        }
    }
}
