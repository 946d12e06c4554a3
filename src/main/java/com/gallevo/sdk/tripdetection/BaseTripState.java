package com.gallevo.sdk.tripdetection;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.TripManager;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.tripdetection.TripDetectionMachine.DetectionContext;

/**
 * One state of the trip machine; event methods return the next state and side effects happen only
 * in onStateEntered and onPowerModeChanged.
 */
public abstract class BaseTripState {

  protected TripState currentState;
  protected DetectionContext context;

  public BaseTripState(TripState state, DetectionContext context) {
    currentState = state;
    this.context = context;
  }

  public final TripState getState() {
    return currentState;
  }

  /**
   * Action to be take when ActivityRecognitionResult is found.
   * @param activityResult The result from Google ActivityRecognition API.
   * @return The next trip detection state.
   */
  public abstract TripState onActivityResult(ActivityRecognitionResult activityResult);

  /**
   * Action to be taken when there's a new GPS update.
   * @param gpsLocation The GPS location update.
   * @return The next state.
   */
  public abstract TripState onGpsUpdate(GPS gpsLocation);

  /**
   * Action to take when a manual trip has been started.
   * @param trackingId tracking id of the manual trip being started.
   * @return The next trip state.
   */
  public abstract TripState onManualStart(String trackingId);

  /**
   * Action to take when trip is asked to stop.
   * @return the next trip state.
   */
  public abstract TripState nextStateOnStop();

  /**
   * Action to be taken the moment the state is entered.
   * @param previousState the state the machine was in before.
   */
  public abstract void onStateEntered(TripState previousState,
                                      TripManager tripManager,
                                      TripStateListener eventListener);

  /**
   * Switch the context for the trip detection machine.
   * @param context The updated context containing the latest power mode and detection mode.
   * @return The next trip state.
   */
  public final TripState switchContext(DetectionContext context) {
    // The decision uses the new detection mode, but before the context is updated.
    TripState nextState = nextStateForMode(context.getDetectionMode());
    this.context = context;
    return nextState;
  }

  public final void onContextChanged(DetectionContext context, TripManager tripManager,
                                     TripStateListener eventListener) {
    // onPowerModeChanged runs while this.context still holds the old settings, so implementations
    // must use newSettings.
    onPowerModeChanged(context.getPowerMode(), tripManager, eventListener);
    this.context = context;
  }

  /**
   * Logic to switch states based on detection modes. Every state depending on its compatibility
   * with the current mode should decide what to do.
   * @param detectionMode the new detection mode.
   * @return The next trip state.
   */
  protected abstract TripState nextStateForMode(GallevoDriveDetectionMode detectionMode);

  /**
   * Called when there's a change in power mode in the current state of the trip detection machine.
   * @param newSettings the new power mode settings.
   * @param tripManager the tripManager for triggering side effects in the current state.
   */
  protected abstract void onPowerModeChanged(PowerModeSettings newSettings,
                                             TripManager tripManager,
                                             TripStateListener eventListener);

  /**
   * Returns the idle state for the current detection mode.
   *
   * @return The next state which is a corresponding idle state.
   */
  protected final TripState idleStateForMode() {
    // Used when a drive or candidate ends: AUTO_OFF goes to AUTO_DETECTION_OFF, anything else to
    // READY_FOR_DRIVE.
    TripState nextState;
    switch (context.getDetectionMode()) {
      case AUTO_OFF:
        nextState = TripState.AUTO_DETECTION_OFF;
        break;
      default:
        nextState = TripState.READY_FOR_DRIVE;
    }
    return nextState;
  }

  protected final void logIllegalTransition(TripState previousState) {
    // The exception is built but not thrown, so illegal transitions do not stop the entry.
    new IllegalStateException(
        new StringBuilder()
            .append("Illegal TSM state ")
            .append(currentState.name())
            .append(" from ")
        .append(previousState.name()).toString());
  }
}
