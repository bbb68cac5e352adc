// Stand-in for com.weltavo.android.gms.common.internal.safeparcel.AbstractSafeParcelable, the base of
// the renamed Play services parcelables (firebase/crash/internal/FirebaseCrashOptions).
package com.weltavo.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public abstract class AbstractSafeParcelable implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
