package com.gallevo.sdk.tripdetection;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.TripManager;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.tripdetection.TripDetectionMachine.DetectionContext;

import java.util.ArrayList;
import java.util.Date;

/**
 * Candidate drive: needs three high IN_VEHICLE confidence activity results or three fast GPS
 * points before the speed window runs out.
 */
public final class MaybeInDriveState extends BaseTripState {
  private int highConfidenceCount;

  private ArrayList<GPS> gpsPoints;

  private long startTimeMillis;

  public MaybeInDriveState(DetectionContext context) {
    super(TripState.MAYBE_IN_DRIVE, context);
    highConfidenceCount = 0;
    gpsPoints = new ArrayList<>(32);
    startTimeMillis = new Date().getTime();
  }

  private int getSpeedWindowMs() {
    return context.getPowerMode().getSpeedWindowSeconds() * 1000;
  }

  @Override
  public final TripState onActivityResult(ActivityRecognitionResult activityResult) {
    // If it has been too long (more than the window for evaluating observed speeds) just timeout.
    if (new Date().getTime() - startTimeMillis > getSpeedWindowMs()) {
      return TripState.READY_FOR_DRIVE;
    }

    int confidence = 0;
    // Counts need not be consecutive: three results at 90 or above in total are enough, even with
    // lower ones in between.
    if ((confidence = TripDetectionMachine.getInVehicleConfidence(activityResult)) >= 90) {
      ++highConfidenceCount;
      if (highConfidenceCount >= 3) {
        return TripState.IN_DRIVE;
      }
    }
    // Fall back to ready for drive when the in-vehicle confidence drops too low.
    return confidence >= 15 ? currentState : TripState.READY_FOR_DRIVE;
  }

  /**
   * Evaluates every stored point; the window spans from the first accepted fix to the latest one.
   */
  private TripState evaluateGpsWindow() {
    // Check for drive window (# of GPS points per window of speed) to see if it
    // hits threshold, if not fail.
    int numGpsInWindowWithSpeed = 0;
    long windowStartTime = 0;
    long windowEndTime = 0;

    for (GPS point: gpsPoints) {
      // A timestamp of 0 marks that the window has not started yet, so a fix stamped exactly 0
      // would not start it.
      if (0L == windowStartTime) {
        windowStartTime = point.timestamp;
      }

      if (point.rawSpeed >= DetectionThresholds.minDriveSpeedMps) {
        numGpsInWindowWithSpeed++;
      }

      windowEndTime = point.timestamp;
    }

    // If we have observed enough speeds of the device in the current observation window, this is
    // likely a vehicle. Change State to IN_DRIVE.
    if (numGpsInWindowWithSpeed >= 3) {
      return TripState.IN_DRIVE;
    }

    // If we're outside the speed observation window, cancel classifying the trip as a drive and
    // move back to READY_FOR_DRIVE state.
    if (windowEndTime - windowStartTime > getSpeedWindowMs()) {
      return TripState.READY_FOR_DRIVE;
    }

    return currentState;
  }

  @Override
  public final TripState onGpsUpdate(GPS gpsLocation) {
    // Inaccurate fixes are dropped without checking the window, so only activity results can time
    // out while fixes are poor.
    if  (gpsLocation.horizontalAccuracy > context.getPowerMode().getAccuracyLimit()) {
      return currentState;
    }

    if (!context.getPowerMode().isHighPower()) {
      // If there's no previous location available, the speed stays unknown.
      if (gpsPoints.isEmpty()) {
        gpsLocation.rawSpeed = -1.0;
      } else {
        // Compute the GPS speed from two observed locations when none was reported.
        GPS previousLocation = gpsPoints.get(gpsPoints.size() - 1);
        gpsLocation.rawSpeed =
            gpsLocation.rawSpeed < 0 ? gpsLocation.estimatedAverageSpeedFrom(previousLocation)
                : gpsLocation.rawSpeed;
      }
    }

    gpsPoints.add(gpsLocation);
    return evaluateGpsWindow();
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
    if (newSettings.isHighPower()) {
      tripManager.startActivityUpdates();
      tripManager.stopLocationUpdates();
      tripManager.startLocationUpdates(newSettings.createLocationRequest(currentState));
    } else if (newSettings.isMixedPower()) {
      // Location updates are restarted with the mixed power request, for example a 5 s interval
      // while in this state.
      tripManager.stopLocationUpdates();
      tripManager.startLocationUpdates(newSettings.createLocationRequest(currentState));
      tripManager.stopActivityUpdates();
    }
  }

  @Override
  public final void onStateEntered(TripState previousState, TripManager tripManager,
                                   TripStateListener eventListener) {
    switch (previousState) {
      case READY_FOR_DRIVE:
        // Starts location updates only when coming from READY_FOR_DRIVE; the other sources are
        // illegal.
        tripManager.startLocationUpdates(context.getPowerMode().createLocationRequest(currentState));
        break;
      case MAYBE_IN_DRIVE:
        break;
      case IN_DRIVE:
      case DRIVE_ENDING:
      case MANUAL_DRIVE:
        logIllegalTransition(previousState);
    }
  }
}
