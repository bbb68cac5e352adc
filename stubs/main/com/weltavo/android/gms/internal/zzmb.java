// Stand-in for com.weltavo.android.gms.internal.zzmb, a marker annotation on ads classes
// (ads/internal/overlay/zzf).
package com.weltavo.android.gms.internal;

public @interface zzmb {
}
