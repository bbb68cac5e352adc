/*
 * Uncaught-exception handler that logs the throwable, reports it through FirebaseCrash.zzi, then
 * hands it to the handler it replaced. A failed report is only logged, so the previous handler
 * still runs.
 */
package com.weltavo.firebase.crash.internal;

import android.util.Log;

import com.weltavo.firebase.crash.FirebaseCrash;

public class zzf implements Thread.UncaughtExceptionHandler {
   private final FirebaseCrash aYx;
   private final Thread.UncaughtExceptionHandler aYy;

   public zzf(Thread.UncaughtExceptionHandler handler, FirebaseCrash firebaseCrash) {
      this.aYx = firebaseCrash;
      this.aYy = handler;
   }

   @Override
   public void uncaughtException(Thread thread, Throwable throwable) {
      Log.e("UncaughtException", "", throwable);

      // A zzb from zzi is logged at verbose level with its message, and any other Exception is
      // logged as an error; Errors are not caught here.
      try {
         try {
            aYx.zzi(throwable);
         } catch (zzb e) {
            Log.v("UncaughtException", e.getMessage());
         }
      } catch (Exception e) {
         Log.e("UncaughtException", "Ouch!  My own exception handler threw an exception.", e);
      }

      // Pass the exception on to the previous handler
      if(this.aYy != null) {
         this.aYy.uncaughtException(thread, throwable);
      }

   }
}
