// Stand-in for com.weltavo.android.gms.location.LocationSettingsResult,
// the settings result that internal/zzars's callback receives.
// It carries no fields: no caller reads any.
package com.weltavo.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.weltavo.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public class LocationSettingsResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<LocationSettingsResult> CREATOR = new Parcelable.Creator<LocationSettingsResult>() {
        @Override
        public LocationSettingsResult createFromParcel(Parcel in) {
            return new LocationSettingsResult();
        }

        @Override
        public LocationSettingsResult[] newArray(int size) {
            return new LocationSettingsResult[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
