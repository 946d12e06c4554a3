/*
 * Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api), which no
 * registry reachable here serves. The stand-in requests finish at once, so the result is handed
 * to the callback as soon as one is set.
 */
package com.google.android.gms.common.api;

public final class PendingResult<R> {
  private final R result;

  public PendingResult(R result) {
    this.result = result;
  }

  public void setResultCallback(ResultCallback<R> callback) {
    // Calls back inline, unlike Play services, which posts the result to a handler.
    callback.onResult(result);
  }
}
