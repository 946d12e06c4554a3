package com.gallevo.sdk.tripdetection;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.gallevo.sdk.TripManager;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoOperationMode;
import com.gallevo.sdk.GallevoUtils;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.thrift.ZDRDataCollectionPowerMode;

/**
 * The state machine used to determine if an automatic trip has started and if a manual trip has
 * started or ended or an automatic trip has ended.
 *
 * The state machine is started from the <b>Start</b> state and can transition to the <b>Stop</b>
 * state. The state within the state machine is internal and exposed only by the visible side
 * effects.
 */
public final class TripDetectionMachine {
  /**
   * Maintains the detection context for the state machine.
   */
  static final class DetectionContext {
    private PowerModeSettings powerMode;
    private GallevoDriveDetectionMode detectionMode;

    DetectionContext(PowerModeSettings powerMode,
                     GallevoDriveDetectionMode detectionMode) {
      this.powerMode = powerMode;
      this.detectionMode = detectionMode;
    }

    public final PowerModeSettings getPowerMode() {
      return powerMode;
    }

    public final GallevoDriveDetectionMode getDetectionMode() {
      return detectionMode;
    }
  }

  /**
   * All public entry points are synchronized, so state changes and their side effects run one at a
   * time.
   */
  private BaseTripState currentState;
  private TripManager callbacks;
  private TripStateListener eventListener;
  private PowerModeSettings highPowerMode;
  private PowerModeSettings fallbackPowerMode;
  private DetectionContext detectionContext;

  /**
   * Constructs the <Code>TripDetectionMachine</Code> and puts the state machine in the
   * <b>READY_FOR_DRIVE</b> state, or in <b>AUTO_DETECTION_OFF</b> when auto detection is off.
   *
   * @param tripManager contains the callbacks with side effect to be called in onChange
   */
  public TripDetectionMachine(
      Context context,
      GallevoOperationMode operationMode,
      GallevoDriveDetectionMode detectionMode,
      TripManager tripManager) {

    callbacks = tripManager;
    eventListener = new TripStateListener();

    // Other operation modes leave both settings null, and the equals and power checks that follow
    // would throw.
    switch (operationMode) {
      case DRIVER_ANALYTICS:
        highPowerMode = new PowerModeSettings(ZDRDataCollectionPowerMode.HighPower);
        fallbackPowerMode = new PowerModeSettings(ZDRDataCollectionPowerMode.HighPower);
        break;
      case DRIVE_TRACKING:
        highPowerMode = new PowerModeSettings(ZDRDataCollectionPowerMode.HighPower);
        fallbackPowerMode = new PowerModeSettings(ZDRDataCollectionPowerMode.MixedPower);
    }

    // A sticky broadcast query with a null receiver returns the last battery status without
    // registering anything.
    Intent i = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    PowerModeSettings initialPowerMode = fallbackPowerMode;
    if (GallevoUtils.isPowerConnected(i)) {
      initialPowerMode = highPowerMode;
    }
    detectionContext = new DetectionContext(initialPowerMode, detectionMode);

    // Starting state.
    TripState state = TripState.READY_FOR_DRIVE;
    // Create the appropriate state depending on detection mode.
    if (GallevoDriveDetectionMode.AUTO_OFF == detectionMode) {
      state = TripState.AUTO_DETECTION_OFF;
    }
    // Update the state in machine.
    currentState = createState(state, detectionContext, null);
    // The first state runs its setup as if coming from START.
    currentState.onStateEntered(TripState.START, tripManager, eventListener);
  }

  public final synchronized void stop() {
    transitionTo(TripState.STOP, null);
  }

  public final synchronized void onActivityResult(ActivityRecognitionResult activityResult) {
    transitionTo(currentState.onActivityResult(activityResult), null);
  }

  public final synchronized void onGpsUpdate(GPS gpsLocation) {
    transitionTo(currentState.onGpsUpdate(gpsLocation), null);
  }

  /**
   * Called when there's a change to the power state of the device.
   */
  public final synchronized void onPowerChanged(Intent powerStatus) {
    // Other intents are ignored; only connect and disconnect can change the power mode.
    if (Intent.ACTION_POWER_CONNECTED.equals(powerStatus.getAction()) ||
        Intent.ACTION_POWER_DISCONNECTED.equals(powerStatus.getAction())) {
      PowerModeSettings newSettings = null;
      if (GallevoUtils.isPowerConnected(powerStatus)) {
        newSettings = highPowerMode;
      } else {
        newSettings = fallbackPowerMode;
      }
      // Same mode again does nothing, so repeated connect events don't restart services.
      if (!newSettings.equals(detectionContext.getPowerMode())) {
        detectionContext.powerMode = newSettings;
        /**
         * This call notifies the current state of change to dynamic context -
         * current power mode and sets the detection context appropriately.
         */
        currentState.onContextChanged(detectionContext, callbacks, eventListener);
        callbacks.broadcastPowerModeChange(newSettings);
      }
    }
  }

  public final synchronized void setDetectionMode(GallevoDriveDetectionMode mode) {
    if (mode == detectionContext.getDetectionMode()) {
      return;
    }
    detectionContext.detectionMode = mode;
    // A null state or an unchanged state from the mode switch causes no transition.
    transitionTo(currentState.switchContext(detectionContext), null);
  }

  public final synchronized void startManualTrip(String trackingId) {
    transitionTo(currentState.onManualStart(trackingId), trackingId);
  }

  public final synchronized void checkForStop() {
    transitionTo(currentState.nextStateOnStop(), null);
  }

  private void transitionTo(TripState nextState, String manualTripId) {
    // Same state returns early, so a self transition never creates a new state and never runs
    // onStateEntered.
    if (nextState == null) {
      return;
    }

    TripState current = currentState.getState();
    if (current == nextState) {
      return;
    }

    // Each transition builds a fresh state object, so counters and GPS histories start empty.
    currentState = createState(nextState, detectionContext, manualTripId);
    currentState.onStateEntered(current, callbacks, eventListener);
  }

  private BaseTripState createState(TripState state, DetectionContext context, String manualTripId) {
    BaseTripState newState = null;
    switch (state) {
      case AUTO_DETECTION_OFF:
        newState = new AutoDetectionOffState(context);
        break;
      case READY_FOR_DRIVE:
        newState = new ReadyForDriveState(context);
        break;
      case MAYBE_IN_DRIVE:
        newState = new MaybeInDriveState(context);
        break;
      case IN_DRIVE:
        newState = new InDriveState(context, eventListener);
        break;
      case DRIVE_ENDING:
        newState = new DriveEndingState(context);
        break;
      case MANUAL_DRIVE:
        newState = new ManualDriveState(manualTripId, context);
        break;
      case STOP:
        newState = new StopState(context);
        break;
      // START and unknown values return null.
    }
    return newState;
  }

  /**
   * Uses the IN_VEHICLE entry in the list, not the most probable one; 0 when it is absent.
   */
  static int getInVehicleConfidence(ActivityRecognitionResult activityResult) {
    int confidence = 0;
    for (DetectedActivity activity : activityResult.getProbableActivities()) {
      if (DetectedActivity.IN_VEHICLE == activity.getType()) {
        confidence = activity.getConfidence();
        break;
      }
    }
    return confidence;
  }
}
