// Stand-in for com.weltavo.android.gms.location.LocationResult,
// the location result that ILocationCallback receives.
// It carries no fields: no caller reads any.
package com.weltavo.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.weltavo.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public class LocationResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<LocationResult> CREATOR = new Parcelable.Creator<LocationResult>() {
        @Override
        public LocationResult createFromParcel(Parcel in) {
            return new LocationResult();
        }

        @Override
        public LocationResult[] newArray(int size) {
            return new LocationResult[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
