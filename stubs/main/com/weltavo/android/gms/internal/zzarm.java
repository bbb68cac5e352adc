// Stand-in for com.weltavo.android.gms.internal.zzarm,
// the fused location result that internal/zzarp's callback receives.
// It carries no fields: no caller reads any.
package com.weltavo.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.weltavo.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public class zzarm extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzarm> CREATOR = new Parcelable.Creator<zzarm>() {
        @Override
        public zzarm createFromParcel(Parcel in) {
            return new zzarm();
        }

        @Override
        public zzarm[] newArray(int size) {
            return new zzarm[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
