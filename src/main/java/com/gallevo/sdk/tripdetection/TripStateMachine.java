/*
 * Drives trip detection by holding one current UserState and feeding it activity recognition
 * results, GPS fixes, battery intents and manual drive start and stop requests. Each input goes to
 * the current state, which returns the next State. switchUserState then builds a fresh UserState
 * for that State, publishes its activity value to ApplicationState, and runs the new state's
 * onTransitionFrom hook so it can start or stop work through TripManager. Every public entry point
 * is synchronized on the machine, so transitions happen one at a time. Static helpers judge from
 * an activity recognition result whether the user is in a vehicle.
 */
package com.gallevo.sdk.tripdetection;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.gallevo.sdk.TripManager;
import com.gallevo.sdk.data.ApplicationState;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.utilities.BatteryUtility;
import com.gallevo.sdk.utilities.FileLog;

import java.util.List;

public class TripStateMachine {

    /**
     * The initial state gets no onTransitionFrom call, so activity updates are started here
     * directly when power is healthy; in low battery no sensors are started.
     */
    public TripStateMachine(Context context, TripManager tripManager) {
        this.tripManager = tripManager;
        this.context = context;
        if (BatteryUtility.isPowerHealthy(context)) {
            this.currentUserState = getUserState(State.READY_FOR_DRIVE, null);
            // start sensors
            this.tripManager.startActivityUpdates();
        } else {
            this.currentUserState = getUserState(State.LOW_BATTERY, null);
        }
        ApplicationState.sharedInstance.currentActivity.set(currentUserState.getCurrentActivity());
    }

    public synchronized void processActivityRecognitionResult(ActivityRecognitionResult
                                                                  activityRecognitionResult) {
        State finalNextState = currentUserState.processActivityRecognitionResult(activityRecognitionResult);
        switchUserState(finalNextState);
    }

    public synchronized void processGPS(GPS gps) {
        State finalNextState = currentUserState.processGPS(gps);
        switchUserState(finalNextState);
    }

    public synchronized void processBatteryIntent(Intent batteryIntent) {
        State finalNextState = currentUserState.processBatteryIntent(batteryIntent);
        switchUserState(finalNextState);
    }

    public synchronized void startManualDrive(String driveTrackingId) {
        State finalNextState = currentUserState.processStartOfManualDrive(driveTrackingId);
        // Only this path passes a tracking id, and getUserState uses it only when the next state
        // is MANUAL_DRIVE.
        switchUserState(finalNextState, driveTrackingId);
    }

    public synchronized void stopManualDrive() {
        State finalNextState = currentUserState.processEndOfManualDrive();
        switchUserState(finalNextState);
    }

    private void switchUserState(State nextState) {
        switchUserState(nextState, null);
    }

    private void switchUserState(State nextState, String driveTrackingId) {
        // if nextstate is null simply return without taking any action
        if (null == nextState) return;

        State prevState = currentUserState.getState();
        // Staying in the same state keeps the existing instance and runs no transition hook, so
        // sensors are not restarted.
        if (prevState == nextState) return;

        String msg = "UserState changing from " + prevState.name() + " to " + nextState.name();
        Log.d("GallevoSDKDebug", msg);
        FileLog.getInstance().write(msg);

        // The new state is installed and its activity published before its hook runs, so the hook
        // learns the old state only through prevState.
        currentUserState = getUserState(nextState, driveTrackingId);
        ApplicationState.sharedInstance.currentActivity.set(currentUserState.getCurrentActivity());
        currentUserState.onTransitionFrom(prevState, tripManager);
    }

    /**
     * Each call makes a new instance, so no state carries data over from an earlier visit.
     */
    private UserState getUserState(State state, String driveTrackingId) {
        switch (state) {
            case READY_FOR_DRIVE:
                return new ReadyForDriveState();
            case MAYBE_IN_DRIVE:
                return new MaybeInDriveState();
            case IN_DRIVE:
                return new InDriveState();
            case DRIVE_ENDING:
                return new DriveEndingState();
            case LOW_BATTERY:
                return new LowBatteryState();
            case MANUAL_DRIVE:
                return new ManualDriveState(driveTrackingId, context);
        }
        return null;
    }

    /**
     * Returns the confidence of the first IN_VEHICLE entry among the probable activities, or 0
     * when there is none.
     */
    static int inVehicleConfidence(ActivityRecognitionResult activityRecognitionResult) {
        List<DetectedActivity> detectedActivities =
                activityRecognitionResult.getProbableActivities();
        for (DetectedActivity detectedActivity : detectedActivities) {
            if (DetectedActivity.IN_VEHICLE == detectedActivity.getType()) {
                return detectedActivity.getConfidence();
            }
        }
        return 0;
    }

    static boolean inVehicle(ActivityRecognitionResult activityRecognitionResult) {
        int inVehicleConfidence = inVehicleConfidence(activityRecognitionResult);
        // Requires an in-vehicle confidence above 25 and a most probable activity that does not
        // contradict driving. For example, IN_VEHICLE at 30 with STILL most probable gives true,
        // while IN_VEHICLE at 20 gives false whatever is most probable.
        if (inVehicleConfidence > 25) {
            DetectedActivity activity = activityRecognitionResult.getMostProbableActivity();
            switch (activity.getType()) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.STILL:
                case DetectedActivity.UNKNOWN:
                case DetectedActivity.TILTING:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    private Context context;
    private UserState currentUserState;
    private TripManager tripManager;
}
