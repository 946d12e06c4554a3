/*
 * Holds a drive started by the user under a tracking id, which is passed to the trip manager when
 * the state is entered. Activity results, GPS updates and detection-mode changes never leave it.
 * Only a stop request does, going to AUTO_DETECTION_OFF or READY_FOR_DRIVE depending on the
 * current detection mode.
 */
package com.gallevo.sdk.tripdetection;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.TripManager;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.tripdetection.TripDetectionMachine.DetectionContext;

final class ManualDriveState extends BaseTripState {
  private String trackingId;

  public ManualDriveState(String trackingId, DetectionContext context) {
    super(TripState.MANUAL_DRIVE, context);
    this.trackingId = trackingId;
  }

  @Override
  public final TripState onActivityResult(ActivityRecognitionResult activityResult) {
    return currentState;
  }

  @Override
  public final TripState onGpsUpdate(GPS gpsLocation) {
    return currentState;
  }

  @Override
  public final TripState onManualStart(String trackingId) {
    // Returning the current state makes the machine ignore a second manual start, so the first
    // tracking id stays in use.
    return TripState.MANUAL_DRIVE;
  }

  @Override
  public final TripState nextStateOnStop() {
    return idleStateForMode();
  }

  @Override
  protected final TripState nextStateForMode(GallevoDriveDetectionMode detectionMode) {
    // The detection mode does not affect a manual drive.
    return currentState;
  }

  @Override
  protected final void onPowerModeChanged(
      PowerModeSettings newSettings,
      TripManager tripManager,
      TripStateListener eventListener) {
    // Only sensors and location updates are reconfigured, and activity updates are not touched;
    // other power modes do nothing.
    if (newSettings.isHighPower()) {
      tripManager.startSensors();
      tripManager.stopLocationUpdates();
      tripManager.startLocationUpdates(newSettings.createLocationRequest(currentState));
    } else if (newSettings.isMixedPower()) {
      tripManager.stopSensors();
      tripManager.stopLocationUpdates();
      tripManager.startLocationUpdates(newSettings.createLocationRequest(currentState));
    }
  }

  @Override
  public final void onStateEntered(TripState previousState, TripManager tripManager,
                                   TripStateListener eventListener) {
    switch (previousState) {
      // From an idle or candidate state there is no drive to end, so activity updates stop and the
      // manual drive starts directly.
      case READY_FOR_DRIVE:
      case MAYBE_IN_DRIVE:
        tripManager.stopActivityUpdates();
        tripManager.startDrive(trackingId, context.getPowerMode(),
            context.getPowerMode().createLocationRequest(currentState));
        break;
      case IN_DRIVE:
      case DRIVE_ENDING:
        // An automatic drive in progress is ended and the listener told before the manual drive
        // starts, so the two drives stay separate.
        tripManager.stopActivityUpdates();
        // End the current drive.
        tripManager.endDrive(context.getPowerMode());
        // Signal the listener before the new drive is set up.
        eventListener.onStateChanged();
        tripManager.startDrive(trackingId, context.getPowerMode(),
            context.getPowerMode().createLocationRequest(currentState));
        break;
      case AUTO_DETECTION_OFF:
        tripManager.startDrive(trackingId, context.getPowerMode(),
            context.getPowerMode().createLocationRequest(currentState));
        break;
    }
  }
}
