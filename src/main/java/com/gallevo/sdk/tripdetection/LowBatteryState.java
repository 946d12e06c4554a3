/*
 * Implements the low-battery trip detection state, which ignores activity recognition and GPS
 * input and leaves only on battery or manual drive events. On entry it shuts down whatever the
 * previous state had running: activity updates, location updates, or an active drive, which is
 * stopped and saved. A battery-okay intent returns to ready-for-drive unless detection is limited
 * to charging, and connecting power returns there in every case.
 */
package com.gallevo.sdk.tripdetection;

import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.TripManager;
import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.data.GPS;

public class LowBatteryState extends UserState {

  public LowBatteryState() {
    super(State.LOW_BATTERY, 4);
  }

  @Override
  public void onTransitionFrom(State prevState, TripManager tripManager) {
    // Previous states not listed here, such as LOW_BATTERY itself, stop nothing.
    switch (prevState) {
      case READY_FOR_DRIVE:
        tripManager.stopActivityUpdates();
        break;
      case MAYBE_IN_DRIVE:
        tripManager.stopLocationUpdates();
        tripManager.stopActivityUpdates();
        break;
      case IN_DRIVE:
      case DRIVE_ENDING:
        tripManager.stopAndSaveActiveDrive();
        tripManager.stopActivityUpdates();
        break;
      case MANUAL_DRIVE:
        tripManager.stopAndSaveActiveDrive();
        break;
    }
  }

  @Override
  public State processActivityRecognitionResult(ActivityRecognitionResult activityRecognitionResult) {
    return state;
  }

  @Override
  public State processGPS(GPS gps) {
    return state;
  }

  @Override
  public State processBatteryIntent(Intent batteryIntent) {
    // battery recovered and detection is not limited to charging
    if (Intent.ACTION_BATTERY_OKAY.equals(batteryIntent.getAction()) &&
        !ApplicationSettings.sharedInstance.isDetectDriveOnlyWhenCharging()) {
      return State.READY_FOR_DRIVE;
    }
    if (Intent.ACTION_POWER_CONNECTED.equals(batteryIntent.getAction())) {
      return State.READY_FOR_DRIVE;
    }
    return state;
  }

  /**
   * A manual drive may start even while the battery is low.
   */
  public State processStartOfManualDrive(String driveTrackingId) {
    return State.MANUAL_DRIVE;
  }

  public State processEndOfManualDrive() {
    return state;
  }
}
