// Stand-in for com.weltavo.android.gms.location.LocationAvailability,
// the availability change that ILocationCallback receives.
// It carries no fields: no caller reads any.
package com.weltavo.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.weltavo.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public class LocationAvailability extends AbstractSafeParcelable {
    public static final Parcelable.Creator<LocationAvailability> CREATOR = new Parcelable.Creator<LocationAvailability>() {
        @Override
        public LocationAvailability createFromParcel(Parcel in) {
            return new LocationAvailability();
        }

        @Override
        public LocationAvailability[] newArray(int size) {
            return new LocationAvailability[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
