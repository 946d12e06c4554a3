/*
 * Stand-in for Google Play services' ActivityRecognition (com.google.android.gms.location), which
 * no registry reachable here serves. The device's recognizer is not rebuilt: it keeps the
 * PendingIntent that results go to, and results reach UserActivityService as intents that carry
 * an ActivityRecognitionResult.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class ActivityRecognition {
  public static final Object API = "ActivityRecognition.API";

  public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

  private ActivityRecognition() {
  }

  public static final class ActivityRecognitionApi {
    private PendingIntent pendingIntent;

    public synchronized PendingResult<Status> requestActivityUpdates(GoogleApiClient client,
        long detectionIntervalMillis, PendingIntent callbackIntent) {
      // Ignores the client and interval and only keeps the intent; nothing is recognized.
      pendingIntent = callbackIntent;
      return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public synchronized PendingResult<Status> removeActivityUpdates(GoogleApiClient client,
        PendingIntent callbackIntent) {
      if (pendingIntent != null && pendingIntent.equals(callbackIntent)) {
        pendingIntent = null;
      }
      return new PendingResult<>(Status.RESULT_SUCCESS);
    }
  }
}
