// Stand-in for com.weltavo.android.gms.location.Geofence, one area watched by GeofencingApi
// (internal/zzaro).
package com.weltavo.android.gms.location;

public interface Geofence {
}
