/*
 * Idle state while automatic detection is on. It waits for activity recognition to suggest a
 * vehicle and then moves to MAYBE_IN_DRIVE, while GPS updates and stop requests do nothing. On
 * entry it either arms activity recognition and geofencing or tears down what the previous state
 * left running.
 */
package com.gallevo.sdk.tripdetection;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.TripManager;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.tripdetection.TripDetectionMachine.DetectionContext;

public final class ReadyForDriveState extends BaseTripState {

  public ReadyForDriveState(DetectionContext context) {
    super(TripState.READY_FOR_DRIVE, context);
  }

  @Override
  public final TripState onActivityResult(ActivityRecognitionResult activityResult) {
    int confidence = 0;
    // Example: in-vehicle confidence 25 starts a candidate drive and 24 stays here; zero is used
    // when no in-vehicle entry is present.
    if ((confidence = TripDetectionMachine.getInVehicleConfidence(activityResult)) >= 25) {
      return TripState.MAYBE_IN_DRIVE;
    }
    return currentState;
  }

  @Override
  public final TripState onGpsUpdate(GPS gpsLocation) {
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
    // Geofencing is left as it is; only activity updates follow the power mode.
    if (newSettings.isHighPower()) {
      tripManager.startActivityUpdates();
    } else if (newSettings.isMixedPower()) {
      tripManager.stopActivityUpdates();
    }
  }

  @Override
  public final void onStateEntered(TripState previousState, TripManager tripManager,
                                   TripStateListener eventListener) {
    switch (previousState) {
      case START:
        // On Startup.
        startLocationUpdates(tripManager);
        break;
      case DRIVE_ENDING:
      case IN_DRIVE:
        // This is the end of drive. Signal listener for state change.
        eventListener.onStateChanged();
        // Time to mark end of drive.
        tripManager.endDrive(context.getPowerMode());
        break;
      // After a manual drive, the drive is ended and execution then falls through to re-arm
      // detection, as when detection is re-enabled.
      case MANUAL_DRIVE:
        tripManager.endDrive(context.getPowerMode());
      case AUTO_DETECTION_OFF:
        // On user enable detection
        startLocationUpdates(tripManager);
        break;
      case READY_FOR_DRIVE:
        // Transitioning from ready for drive to ready for drive, no side effects really.
        break;
      case MAYBE_IN_DRIVE:
        // Stops the location updates that the candidate state started on entry.
        tripManager.stopLocationUpdates();
        break;
    }
  }

  /**
   * Starts activity recognition and geofencing rather than location updates. HighPower starts
   * both, MixedPower only geofencing, and other modes nothing.
   */
  private void startLocationUpdates(TripManager tripManager) {
    if (context.getPowerMode().isHighPower()) {
      // Start activity recognition.
      tripManager.startActivityUpdates();
      // Start geofencing.
      tripManager.startGeofencing();
    } else if (context.getPowerMode().isMixedPower()) {
      // In mixed power mode only geofencing is started.
      tripManager.startGeofencing();
    }
  }
}
