/*
 * Turns GPS speed readings into AggressiveAcceleration and HardBrake events. Each GPS point's
 * speed is converted from miles per hour to meters per second, smoothed by an AdaptiveFilter, and
 * stored as a SpeedSample together with the filter's state. Samples build up while that state
 * stays the same. When the state changes, or the detector stops, detectEvents scans every pair of
 * stored samples for the largest acceleration and may record one event through the base class.
 * Motion and power-mode callbacks do nothing here.
 */
package com.gallevo.sdk.eventdetection;

import android.support.v4.content.LocalBroadcastManager;

import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.database.DataPointDatabaseHelper;
import com.gallevo.sdk.eventdetection.filter.AdaptiveFilter;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.tripdetection.PowerModeSettings;

import java.util.ArrayList;

public final class AccelerationDetector extends EventDetector {

    /**
     * Holds one filtered speed, the filter state in force when it was taken, and its GPS timestamp
     * in milliseconds.
     */
    final class SpeedSample {
        double speed;
        int mode;
        long timestamp;

        public SpeedSample(double speed, int mode, long timestamp) {
            this.speed = speed;
            this.mode = mode;
            this.timestamp = timestamp;
        }
    }

    private AdaptiveFilter speedFilter;
    /**
     * Holds the samples of the current run, all sharing one mode except possibly the first, which
     * is carried over from the previous run.
     */
    private ArrayList<SpeedSample> samples = new ArrayList<SpeedSample>();

    public AccelerationDetector(DataPointDatabaseHelper eventStore, LocalBroadcastManager broadcastManager) {
        super(eventStore, broadcastManager);
        speedFilter = new AdaptiveFilter();
    }

    @Override
    protected final void onMotion(Motion motion) {}

    @Override
    protected final void onGps(GPS gps) {
        long timestamp = gps.timestamp;

        synchronized (this) {
            // The negated comparison rejects a NaN speed as well as negative ones.
            if (!(gps.rawSpeed >= 0.0)) {
                return;
            }
            // 0.44704 converts miles per hour to meters per second, so 30 mph becomes about 13.4
            // m/s.
            double speedInMetersPerSecond = gps.rawSpeed * 0.44704;
            double kalmanSpeed = speedFilter.update(speedInMetersPerSecond);

            int speedState = speedFilter.getState();
            SpeedSample lastSample = null;
            // see if state has changed
            if (samples.size() > 0) {
                lastSample = samples.get(samples.size() - 1);
            }
            // On a state change, events are judged on the old state's samples first; then only the
            // last one is kept, so the new run starts from the speed at the boundary.
            if (lastSample != null && lastSample.mode != speedState) {
                // state changed
                detectEvents();

                //only track the last sample
                samples.clear();
                samples.add(lastSample);
            }

            // Samples are never accumulated in state 1: the list is emptied, so only the current
            // sample remains after it is added.
            if (speedState == 1) {
                samples.clear();
            }

            final SpeedSample sample = new SpeedSample(kalmanSpeed, speedState, timestamp);
            samples.add(sample);
        }
    }

    @Override
    protected final void onPowerMode(PowerModeSettings powerModeSettings) {

    }

    @Override
    protected final void onStop(long timestamp) {
        detectEvents();
        samples.clear();
    }

    /**
     * The caller passes one run of samples, and the last sample's mode decides which event type
     * may be raised.
     */
    private void detectEvents() {
        if (samples.isEmpty()) {
            return;
        }
        double maxAccValue = 0.0;
        long maxAccTimeStamp = 0;
        // Every pair (i, j) with i before j is checked, so n samples give n(n-1)/2 pairs and the
        // cost grows quadratically with run length.
        for (int i = 0; i < samples.size(); i++) {
            for (int j = i + 1; j < samples.size(); j++) {
                SpeedSample previous = samples.get(i);
                SpeedSample current = samples.get(j);
                // calculate acceleration
                double speedDiff = previous.speed - current.speed;
                long timesDiff = current.timestamp - previous.timestamp;
                double acceleration = 0.0;
                // A pair counts only when both its speed change and its duration exceed the
                // configured minimums; otherwise its acceleration stays 0 and can never become the
                // maximum.
                if (Math.abs(speedDiff) > ApplicationSettings.sharedInstance.getMinSpeedChangeRequiredForCelerationEventMPS() &&
                    timesDiff > ApplicationSettings.sharedInstance.getMinTimeDurationForCelerationEventsMilliseconds()) {
                    // The factor 1000 turns milliseconds into seconds: going from 10 to 14 m/s
                    // over 2000 ms gives 1000 * 4 / 2000 = 2 m/s².
                    acceleration = 1000 * (current.speed - previous.speed) / (current.timestamp - previous.timestamp);
                }
                // The value with the largest magnitude wins but keeps its sign, and it is stamped
                // with the earlier sample's timestamp.
                if (Math.abs(maxAccValue) < Math.abs(acceleration)) {
                    maxAccValue = acceleration;
                    maxAccTimeStamp = samples.get(i).timestamp;
                }
            }
        }

        int currentState = samples.get(samples.size() - 1).mode;
        // Example: with a threshold of 2.5 and a maximum of 6, severity is (int)(6 / 2.5) = 2, and
        // any maximum of 7.5 or more is capped at 3.
        if (currentState == 2 && maxAccValue > ApplicationSettings.sharedInstance.getAggressiveAccelerationThresholdMPS2()) {
            int severity = Math.min((int)(maxAccValue / ApplicationSettings.sharedInstance.getAggressiveAccelerationThresholdMPS2()), 3);

            // The event is started and finished at the same timestamp without a start broadcast,
            // so finishEvent stores it and broadcasts it once.
            super.startEvent(ZDREventType.AggressiveAcceleration, maxAccTimeStamp,
                           "Aggressive Acceleration detected during drive",
                           String.format("{\"%s\" : %d}",
                                         "severity", severity), false);
            super.finishEvent(maxAccTimeStamp);
            String maxMagnitudeString = String.format("Acceleration events raised.. magnitude=%f",
                                                      maxAccValue);
        } else if (currentState == 3 && maxAccValue < ApplicationSettings.sharedInstance.getHardBrakeThresholdMPS2()) {
            int severity = Math.min((int)(maxAccValue / ApplicationSettings.sharedInstance.getHardBrakeThresholdMPS2()), 3);

            super.startEvent(ZDREventType.HardBrake, maxAccTimeStamp,
                             "Hard Brake detected during drive",
                             String.format("{\"%s\" : %d}",
                                           "severity", severity), false);
            super.finishEvent(maxAccTimeStamp);
            String maxMagnitudeString = String.format("Hard Brake events raised.. magnitude=%f",
                                                      maxAccValue);
        }
    }
}
