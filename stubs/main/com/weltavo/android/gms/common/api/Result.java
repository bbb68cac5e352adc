// Stand-in for com.weltavo.android.gms.common.api.Result, the outcome of a pending API call
// (internal/zzaro).
package com.weltavo.android.gms.common.api;

public interface Result {
}
