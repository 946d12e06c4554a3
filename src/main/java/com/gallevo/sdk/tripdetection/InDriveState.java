/*
 * Keeps an automatic drive alive until activity recognition stops supporting it. GPS updates and
 * stop requests are ignored. An activity result keeps the drive only when in-vehicle confidence
 * exceeds 25 and the most probable activity is in-vehicle, still, unknown or tilting; any other
 * result moves to DRIVE_ENDING. Switching detection to AUTO_OFF leaves for AUTO_DETECTION_OFF, and
 * a manual start hands over to MANUAL_DRIVE.
 */
package com.gallevo.sdk.tripdetection;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.gallevo.sdk.TripManager;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.tripdetection.TripDetectionMachine.DetectionContext;

public final class InDriveState extends BaseTripState {

  public InDriveState(DetectionContext context, TripStateListener eventListener) {
    super(TripState.IN_DRIVE, context);
  }

  @Override
  public final TripState onActivityResult(ActivityRecognitionResult activityResult) {
    int confidence = 0;
    boolean isInVehicle = false;
    // Example: in-vehicle 60 with walking as most probable ends the drive, and so does in-vehicle
    // 20 with still as most probable; in-vehicle 40 with still as most probable keeps it.
    if ((confidence = TripDetectionMachine.getInVehicleConfidence(activityResult)) > 25) {
      switch (activityResult.getMostProbableActivity().getType()) {
        case DetectedActivity.IN_VEHICLE: // fall-through
        case DetectedActivity.STILL: // fall-through
        case DetectedActivity.UNKNOWN: // fall-through
        case DetectedActivity.TILTING: // fall-through
          isInVehicle = true;
      }
    }
    return isInVehicle ? currentState : TripState.DRIVE_ENDING;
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
  protected final void onPowerModeChanged(
      PowerModeSettings newSettings,
      TripManager tripManager,
      TripStateListener eventListener) {
    // HighPower restores sensors and activity updates, and MixedPower turns both off. In either
    // case location updates restart with a request for IN_DRIVE and the listener is notified;
    // other power modes do nothing.
    if (newSettings.isHighPower()) {
      tripManager.startSensors();
      tripManager.startActivityUpdates();
      tripManager.stopLocationUpdates();
      tripManager.startLocationUpdates(newSettings.createLocationRequest(currentState));
      newSettings.getTimeoutSeconds();
      eventListener.onStateChanged();
    } else if (newSettings.isMixedPower()) {
      // Mixed Power Mode, disable sensors and activity updates.
      tripManager.stopSensors();
      tripManager.stopActivityUpdates();
      tripManager.stopLocationUpdates();
      tripManager.startLocationUpdates(newSettings.createLocationRequest(currentState));
      newSettings.getTimeoutSeconds();
      eventListener.onStateChanged();
    }
  }

  @Override
  public final void onStateEntered(TripState previousState, TripManager tripManager,
                                   TripStateListener eventListener) {
    switch (previousState) {
      case READY_FOR_DRIVE:
      case MAYBE_IN_DRIVE:
        // A drive detected from an idle or candidate state starts an automatic drive with no
        // tracking id.
        tripManager.startDrive(null, context.getPowerMode(),
            context.getPowerMode().createLocationRequest(currentState));
        context.getPowerMode().getTimeoutSeconds();
        eventListener.onStateChanged();
        break;
      case DRIVE_ENDING:
        // This is the case when driver stops for a long time during a drive
        // and then starts driving again.
        context.getPowerMode().getTimeoutSeconds();
        // Resuming from DRIVE_ENDING only notifies the listener, because the drive begun earlier
        // was never ended.
        eventListener.onStateChanged();
        break;
      case IN_DRIVE:
        break;
      case MANUAL_DRIVE:
        logIllegalTransition(previousState);
        break;
    }
  }
}
