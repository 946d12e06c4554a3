/*
 * Defines the base for trip detection states: each pairs a State value with an activity number,
 * maps incoming events to the next State, and has a hook that runs after it becomes current.
 */
package com.gallevo.sdk.tripdetection;

import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.TripManager;
import com.gallevo.sdk.data.GPS;

public abstract class UserState {

  public UserState(State state, int currentActivity) {
    this.state = state;
    this.currentActivity = currentActivity;
  }

  /**
   * Receives the state being left, letting the new state stop or start TripManager work.
   */
  public abstract void onTransitionFrom(State prevState, TripManager tripManager);

  public abstract State processActivityRecognitionResult(ActivityRecognitionResult
                                                           activityRecognitionResult);

  public abstract State processGPS(GPS gps);

  public abstract State processBatteryIntent(Intent batteryIntent);

  public abstract State processStartOfManualDrive(String driveTrackingId);

  public abstract State processEndOfManualDrive();

  public State getState() {
    return state;
  }

  public int getCurrentActivity() {
    return currentActivity;
  }

  protected State state;
  protected int currentActivity;
}
