/*
 * Stand-in for Google Play services' ActivityRecognitionResult (com.google.android.gms.location),
 * which no registry reachable here serves: the activities recognized at one time, carried in an
 * intent under EXTRA_ACTIVITY_RESULT.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Travels as a Serializable extra in this stub; the Google Play services class is Parcelable, so
 * the two intent encodings differ.
 */
public final class ActivityRecognitionResult implements Serializable {
  public static final String EXTRA_ACTIVITY_RESULT =
      "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

  private final ArrayList<DetectedActivity> probableActivities;
  private final long time;

  public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time) {
    this.probableActivities = new ArrayList<>(probableActivities);
    this.time = time;
  }

  public static boolean hasResult(Intent intent) {
    return intent != null && intent.hasExtra(EXTRA_ACTIVITY_RESULT);
  }

  public static ActivityRecognitionResult extractResult(Intent intent) {
    if (!hasResult(intent)) {
      return null;
    }
    return (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT);
  }

  public List<DetectedActivity> getProbableActivities() {
    return probableActivities;
  }

  public DetectedActivity getMostProbableActivity() {
    DetectedActivity best = null;
    for (DetectedActivity activity : probableActivities) {
      if (best == null || activity.getConfidence() > best.getConfidence()) {
        best = activity;
      }
    }
    return best;
  }

  public long getTime() {
    return time;
  }
}
