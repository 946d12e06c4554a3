/*
 * Terminal state reached by stopping the machine. Every handler returns STOP, so once it is
 * entered no later event changes state.
 */
package com.gallevo.sdk.tripdetection;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.TripManager;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.tripdetection.TripDetectionMachine.DetectionContext;

public final class StopState extends BaseTripState {

  public StopState(DetectionContext context) {
    super(TripState.STOP, context);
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
    // Unlike the other states, this one refuses a manual start.
    return currentState;
  }

  @Override
  public final TripState nextStateOnStop() {
    return currentState;
  }

  @Override
  protected final TripState nextStateForMode(GallevoDriveDetectionMode detectionMode) {
    return currentState;
  }

  @Override
  protected final void onPowerModeChanged(PowerModeSettings newSettings,
                                          TripManager tripManager,
                                          TripStateListener eventListener) {
    // No side effects for this state.
  }

  @Override
  public final void onStateEntered(TripState previousState, TripManager tripManager,
                                   TripStateListener eventListener) {
    // Runs for any previous state. The listener is notified, any drive is ended, and sensors,
    // location updates, activity updates and geofencing are all stopped, even those the previous
    // state never started.
    eventListener.onStateChanged();
    tripManager.endDrive(context.getPowerMode());
    tripManager.stopSensors();
    tripManager.stopLocationUpdates();
    tripManager.stopActivityUpdates();
    tripManager.stopGeofencing();
  }
}
