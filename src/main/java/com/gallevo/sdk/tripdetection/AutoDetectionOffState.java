/*
 * Idle state used while automatic detection is off. Activity results, GPS updates and stop
 * requests leave it unchanged, so the machine leaves it only on a manual start or when the
 * detection mode becomes AUTO_ON. On entry it shuts down whatever detection work the previous
 * state had running, and ends a drive that was in progress.
 */
package com.gallevo.sdk.tripdetection;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.TripManager;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.tripdetection.TripDetectionMachine.DetectionContext;

public final class AutoDetectionOffState extends BaseTripState {

  public AutoDetectionOffState(DetectionContext context) {
    super(TripState.AUTO_DETECTION_OFF, context);
  }

  @Override
  public final TripState onActivityResult(ActivityRecognitionResult activityResult) {
    return currentState;
  }

  @Override
  public final TripState onGpsUpdate(GPS gps) {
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
      case AUTO_ON:
        // Only AUTO_ON re-enables detection; any other mode keeps this state, which the machine
        // then treats as no transition.
        nextState = TripState.READY_FOR_DRIVE;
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
    // Switch power modes has no effect in this state.
  }

  @Override
  public final void onStateEntered(TripState previousState, TripManager tripManager,
                                   TripStateListener eventListener) {
    switch (previousState) {
      case START:
        break;
      case READY_FOR_DRIVE:
        tripManager.stopActivityUpdates();
        tripManager.stopGeofencing();
        break;
      case MAYBE_IN_DRIVE:
        tripManager.stopActivityUpdates();
        tripManager.stopLocationUpdates();
        tripManager.stopGeofencing();
        break;
      case DRIVE_ENDING:
      case IN_DRIVE:
        // IN_DRIVE and DRIVE_ENDING notify the listener and then fall through to the MANUAL_DRIVE
        // steps, which end the drive and stop activity updates and geofencing.
        eventListener.onStateChanged();
      case MANUAL_DRIVE:
        tripManager.endDrive(context.getPowerMode());
        tripManager.stopActivityUpdates();
        tripManager.stopGeofencing();
        break;
    }
  }
}
