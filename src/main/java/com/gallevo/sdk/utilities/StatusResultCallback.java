/*
 * Result callback for Google Play services calls, tied to an operation name. When a status is not
 * successful, it formats a message naming the operation and the status code string. A successful
 * status does nothing.
 */
package com.gallevo.sdk.utilities;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

final class StatusResultCallback implements ResultCallback<Status> {
  private String operationName;

  StatusResultCallback(String operationName) {
    this.operationName = operationName;
  }

  @Override
  public final void onResult(Status status) {
    if (!status.isSuccess()) {
      final String error = "Failed: %s -> %s";
      String message = String.format(error, operationName,
          CommonStatusCodes.getStatusCodeString(status.getStatusCode()));
      new IllegalStateException(message);
    }
  }
}
