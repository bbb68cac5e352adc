// Stand-in for com.weltavo.android.gms.common.api.Status, the bare outcome of a geofencing call
// (internal/zzaro), itself a Result.
package com.weltavo.android.gms.common.api;

public final class Status implements Result {
}
