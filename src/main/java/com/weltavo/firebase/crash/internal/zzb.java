/*
 * Checked exception that zzf catches from FirebaseCrash.zzi and logs.
 */
package com.weltavo.firebase.crash.internal;

public class zzb extends Exception {
   public zzb(String message) {
      super(message);
   }
}
