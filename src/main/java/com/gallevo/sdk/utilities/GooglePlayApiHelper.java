/*
 * Attaches a callback to a Play services PendingResult. A non-success Status is logged and
 * reported to Crashlytics as a non-fatal IllegalStateException; success produces nothing.
 */
package com.gallevo.sdk.utilities;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class GooglePlayApiHelper {

    public static void checkPendingResult(PendingResult<Status> pendingResult, final String errorMessage) {
        ResultCallback<Status> callback = new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (!status.isSuccess()) {
                    // The message joins the caller's context text with the readable name of the
                    // status code, so reports show which request failed and why.
                    String message = "Failed: " + errorMessage +  " -> " + CommonStatusCodes.getStatusCodeString(status.getStatusCode());
                    Log.d("GallevoSDKDebug", message);
                    Crashlytics.logException(new IllegalStateException(message));
                }
            }
        };
        pendingResult.setResultCallback(callback);
    }

}
