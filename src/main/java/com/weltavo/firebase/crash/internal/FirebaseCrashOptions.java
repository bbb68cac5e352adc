/*
 * Holds an app id (aYu, returned by zzcqs) and an API key with a version code, and travels through
 * a Parcel by way of zzc. writeToParcel hands the object to zzc.zza, and CREATOR rebuilds it
 * through zzc.zzwp, which calls the package-private constructor with the values it read back.
 */
package com.weltavo.firebase.crash.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.weltavo.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public class FirebaseCrashOptions extends AbstractSafeParcelable {
   public static final Parcelable.Creator<FirebaseCrashOptions> CREATOR = new zzc();
   public final int mVersionCode;
   private String aYu;
   private String aWg;

   FirebaseCrashOptions(int versionCode, String appId, String apiKey) {
      this.mVersionCode = versionCode;
      this.aYu = appId;
      this.aWg = apiKey;
   }

   /**
    * Public callers always get version code 1; the three-argument constructor lets zzc restore
    * whatever version was stored.
    */
   public FirebaseCrashOptions(String appId, String apiKey) {
      this.mVersionCode = 1;
      this.aYu = appId;
      this.aWg = apiKey;
   }

   public String getApiKey() {
      return this.aWg;
   }

   public void writeToParcel(Parcel dest, int flags) {
      zzc.zza(this, dest, flags);
   }

   public String zzcqs() {
      return this.aYu;
   }
}
