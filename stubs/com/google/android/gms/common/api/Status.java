/*
 * Stand-in for Google Play services' Status (com.google.android.gms.common.api), which no registry
 * reachable here serves: the result code of a request.
 */
package com.google.android.gms.common.api;

public final class Status {
  public static final Status RESULT_SUCCESS = new Status(CommonStatusCodes.SUCCESS);

  private final int statusCode;

  public Status(int statusCode) {
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public boolean isSuccess() {
    // Play services also counts negative codes as success.
    return statusCode == CommonStatusCodes.SUCCESS;
  }
}
