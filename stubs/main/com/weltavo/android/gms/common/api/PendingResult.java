// Stand-in for com.weltavo.android.gms.common.api.PendingResult, a call whose Result comes later
// (internal/zzaro returns them).
package com.weltavo.android.gms.common.api;

public interface PendingResult<R extends Result> {
}
