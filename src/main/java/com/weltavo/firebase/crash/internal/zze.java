/*
 * Keeps one process-wide instance that loads a crash module once and hands out a zzd connected to
 * its FirebaseCrashApiImpl. Get the instance with zzcqt, call zzbo with a Context to load the
 * module, then call zzcqu; loader failures surface as zze.zza.
 */
package com.weltavo.firebase.crash.internal;

import android.content.Context;

import com.weltavo.android.gms.common.internal.zzaa;
import com.weltavo.android.gms.internal.zztl;

public class zze {
   private static zze aYw;
   private zztl aYv;

   private zze() {
   }

   public static zze zzcqt() {
      // Locks on the class so that concurrent first calls create only one instance.
      synchronized(zze.class) {
         zze result;
         if(aYw != null) {
            result = aYw;
         } else {
            aYw = new zze();
            result = aYw;
         }

         return result;
      }
   }

   public void zzbo(Context context) throws zza {
      synchronized(zze.class) {
         // Load the crash module only once
         if(this.aYv == null) {
            try {
               this.aYv = zztl.zza(context, zztl.Qo, "com.weltavo.android.gms.crash");
            } catch (zztl.zza e) {
               throw new zza(e);
            }
         }

      }
   }

   /**
    * Uses the aYv that only zzbo sets; each call asks zzjd for the binder again and passes it
    * through zzmd.
    */
   public zzd zzcqu() throws zza {
      zzaa.zzy(this.aYv);

      try {
         return zzd.zza.zzmd(this.aYv.zzjd("com.weltavo.firebase.crash.internal.api.FirebaseCrashApiImpl"));
      } catch (zztl.zza e) {
         throw new zza(e);
      }
   }

   public static class zza extends Exception {
      /**
       * Private constructor: only zze creates these, each wrapping the loader's zztl.zza.
       */
      private zza(Throwable throwable) {
         super(throwable);
      }
   }
}
