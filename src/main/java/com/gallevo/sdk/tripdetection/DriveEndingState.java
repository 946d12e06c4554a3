/*
 * Watches a drive that looks paused and decides whether it resumes or has ended. A timer starts
 * when the state object is built, which the machine does on each entry, and both activity results
 * and accurate GPS points are checked against it. Walking or cycling after 150 seconds, or no
 * renewed driving speed before the power mode's timeout, returns the machine to its idle state.
 * Five GPS points at driving speed send it back to IN_DRIVE.
 */
package com.gallevo.sdk.tripdetection;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.gallevo.sdk.TripManager;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.tripdetection.TripDetectionMachine.DetectionContext;

import java.util.ArrayList;
import java.util.Date;

public final class DriveEndingState extends BaseTripState {
  /**
   * Holds the accurate points accepted since entry, in arrival order. It is never trimmed, so the
   * five-point count covers the whole stay in this state.
   */
  private ArrayList<GPS> gpsHistory;
  private long referenceTimeSec;

  public DriveEndingState(DetectionContext context) {
    super(TripState.DRIVE_ENDING, context);
    gpsHistory = new ArrayList<>(32);
    referenceTimeSec = new Date().getTime() / 1000L;
  }

  @Override
  public final TripState onActivityResult(ActivityRecognitionResult activityResult) {
    long currentTimeSec = new Date().getTime() / 1000L;
    // Activity results only end the drive once this many seconds have passed in this state.
    final int redLightWindow = 150;
    final int activityThreshold = 50;

    DetectedActivity mostProbableActivity = activityResult.getMostProbableActivity();
    // Example: entered at 1000 s, a walking result with confidence 80 at 1100 s fails the
    // 150-second check and falls through to the timeout test, which keeps this state; the same
    // result at 1200 s goes idle.
    if ((DetectedActivity.ON_FOOT == mostProbableActivity.getType() ||
        DetectedActivity.ON_BICYCLE == mostProbableActivity.getType()) &&
        mostProbableActivity.getConfidence() > activityThreshold &&
        currentTimeSec - referenceTimeSec > redLightWindow
        ) {
      return idleStateForMode();
    }

    return nextStateAtTime(currentTimeSec);
  }

  @Override
  public final TripState onGpsUpdate(GPS gpsLocation) {
    // Inaccurate points are discarded, but their timestamp still advances the timeout, so a run of
    // poor fixes can still end the drive.
    if (gpsLocation.horizontalAccuracy > context.getPowerMode().getAccuracyLimit()) {
      return nextStateAtTime(gpsLocation.timestamp / 1000L);
    }

    if (!context.getPowerMode().isHighPower()) {
      // Estimate the speed from the previous point when none was reported.
      gpsLocation.rawSpeed = gpsLocation.rawSpeed >= 0 ? gpsLocation.rawSpeed :
          (gpsHistory.isEmpty() ? -1.0 : gpsLocation.estimatedAverageSpeedFrom(
              gpsHistory.get(gpsHistory.size() - 1)));
    }
    gpsHistory.add(gpsLocation);

    boolean hasEnoughSpeed = false;
    int numGpsWithValidSpeed = 0;
    // Return back to in drive if at least 5 gps data points show a driving speed.
    for (GPS previousLocation: gpsHistory) {
      if (previousLocation.rawSpeed >= DetectionThresholds.minDriveSpeedMps) {
        numGpsWithValidSpeed++;
      }
      // Any five points count, not five in a row: speeds 3, 1, 3, 3, 1, 3, 3 reach five at the
      // seventh point.
      if (numGpsWithValidSpeed >= 5) {
        hasEnoughSpeed = true;
      }
    }

    if (hasEnoughSpeed) {
      return TripState.IN_DRIVE;
    } else {
      return nextStateAtTime(gpsHistory.get(gpsHistory.size() - 1).timestamp / 1000L);
    }
  }

  private TripState nextStateAtTime(long timeSec) {
    // Elapsed seconds since entry must exceed the timeout strictly. With HighPower's 300, a point
    // 300 s after entry keeps this state and one at 301 s goes idle.
    if (timeSec - referenceTimeSec > context.getPowerMode().getTimeoutSeconds()) {
      return idleStateForMode();
    }
    return currentState;
  }

  @Override
  public final TripState onManualStart(String trackingId) {
    return TripState.MANUAL_DRIVE;
  }

  @Override
  public final TripState nextStateOnStop() {
    return currentState;
  }

  @Override
  protected final TripState nextStateForMode(GallevoDriveDetectionMode detectionMode) {
    TripState nextState;
    switch (detectionMode) {
      case AUTO_OFF:
        nextState = TripState.AUTO_DETECTION_OFF;
        break;
      default:
        nextState = currentState;
    }
    return nextState;
  }

  @Override
  protected final void onPowerModeChanged(PowerModeSettings newSettings,
                                          TripManager tripManager,
                                          TripStateListener eventListener) {
    // Only HighPower and MixedPower reconfigure; other power modes leave sensors and updates
    // untouched. Location updates are stopped before they restart with a request built for
    // DRIVE_ENDING.
    if (newSettings.isHighPower()) {
      tripManager.startSensors();
      tripManager.startActivityUpdates();
      tripManager.stopLocationUpdates();
      tripManager.startLocationUpdates(newSettings.createLocationRequest(currentState));
      newSettings.getTimeoutSeconds();
      eventListener.onStateChanged();
    } else if (newSettings.isMixedPower()) {
      tripManager.stopSensors();
      tripManager.stopLocationUpdates();
      tripManager.stopActivityUpdates();
      tripManager.startLocationUpdates(newSettings.createLocationRequest(currentState));
      newSettings.getTimeoutSeconds();
      eventListener.onStateChanged();
    }
  }

  @Override
  public final void onStateEntered(TripState previousState, TripManager tripManager,
                                   TripStateListener eventListener) {
    switch (previousState) {
      case MANUAL_DRIVE:
      case READY_FOR_DRIVE:
      case MAYBE_IN_DRIVE:
        logIllegalTransition(previousState);
        break;
      case IN_DRIVE:
      case DRIVE_ENDING:
        break;
    }
  }
}
