/*
 * Detects aggressive acceleration and hard braking from GPS speed. Each GPS speed is converted to
 * meters per second, smoothed by a Kalman filter, and appended to a streak together with the
 * filter's current event type. When the event type changes, or the trip stops, the streak is
 * scanned for the steepest speed change between any two of its samples. If that change passes the
 * configured threshold for the streak's type, one event with a severity is started and finished
 * through the base detector. The streak list is the state shared by onGps and onStop.
 */
package com.gallevo.sdk.eventdetection;

import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.database.DataPointDatabaseHelper;
import com.gallevo.sdk.eventdetection.filter.KalmanFilter;
import com.gallevo.sdk.eventdetection.filter.KalmanFilter.KalmanEvent;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.tripdetection.PowerModeSettings;

import java.util.ArrayList;

public class CelerationDetector extends EventDetector {

  /**
   * One filtered sample in the streak: speed in meters per second, the filter's event type when it
   * was taken, and its GPS timestamp in milliseconds.
   */
  private class SpeedEventTimeTuple {
    double speed;
    KalmanEvent kalmanEvent;
    long time;

    public SpeedEventTimeTuple(double speed, KalmanEvent event, long time) {
      this.speed = speed;
      this.kalmanEvent = event;
      this.time = time;
    }
  }

  /**
   * Samples since the last event-type transition; after a transition the list begins with the
   * final sample of the previous streak, so the speed change across the boundary is still
   * measured.
   */
  private ArrayList<SpeedEventTimeTuple> eventStreak = new ArrayList<SpeedEventTimeTuple>();
  private KalmanFilter filter = new KalmanFilter(0.05, -0.05);

  // 1 mile per hour, in meters per second
  private static final double kOneMilePerHourInMetersPerSecond = 0.44704;
  /**
   * Upper bound on the severity written into the event JSON, however far the value exceeds the
   * threshold.
   */
  private static final int kMaxCelerationSeverity = 3;
  private static final String kEventAccelerationMessage =
      "Aggressive Acceleration detected during drive";
  private static final String kEventHardBrakeMessage = "Hard Brake detected during drive";
  private static final String kCelerationSeverity = "severity";

  public CelerationDetector(DataPointDatabaseHelper dataStore, LocalBroadcastManager broadcastManager) {
    super(dataStore, broadcastManager);
  }

  @Override
  protected void onMotion(Motion point) {
  }

  @Override
  protected void onPowerMode(PowerModeSettings currentMode) {
  }

  @Override
  protected void onGps(GPS point) {
    long timestamp = point.timestamp;
    // Guards the streak and the filter against GPS callbacks arriving concurrently on this
    // detector.
    synchronized (this) {
      // Ignore input with bad speed
      if (point.rawSpeed >= 0) {
        // Raw GPS speed is in miles per hour. Convert to meters per second.
        double gpsSpeedMPS = point.rawSpeed * kOneMilePerHourInMetersPerSecond;

        double filteredSpeed = filter.getNextFilteredValue(gpsSpeedMPS);

        KalmanEvent currentEvent = filter.getCurrentEvent();

        SpeedEventTimeTuple lastTuple = null;
        if (eventStreak.size() > 0) {
          lastTuple = eventStreak.get(eventStreak.size() - 1);
        }
        // Example: with streak [A, B] both Acceleration and new sample C typed Brake, the streak
        // [A, B] is evaluated, the list becomes [B], and then C is appended, giving [B, C].
        if (lastTuple != null && lastTuple.kalmanEvent != currentEvent) {
          // The move from last tuple's eventtype to new tuple's eventtype
          // is a transition, see if events streak needs to evaluated.
          raiseEventIfThresholdsAreMet();

          // Clear everything except lastTuple.
          eventStreak.clear();
          eventStreak.add(lastTuple);
        }
        // While the event is None the streak is reset before each append, so it holds only the
        // newest sample; the next non-None sample then starts its streak from that sample.
        if (currentEvent == KalmanEvent.EventNone) {
          // if kalman event is None, we clear the streak.
          eventStreak.clear();
        }
        SpeedEventTimeTuple tuple = new SpeedEventTimeTuple(filteredSpeed, currentEvent, timestamp);
        eventStreak.add(tuple);
      }
    }
  }

  @Override
  protected void onStop(long currentTimestamp) {
    // Evaluates whatever streak is still open when the trip stops, then empties it so the next
    // trip starts fresh.
    raiseEventIfThresholdsAreMet();
    eventStreak.clear();
  }

  /**
   * Returns the celeration in m/s² between two streak samples, or 0 unless both the speed change
   * and the elapsed time strictly exceed their configured minimums. Example: 10 m/s at 0 ms to 4
   * m/s at 2000 ms gives 1000 * (4 - 10) / 2000 = -3 m/s²; the factor 1000 turns milliseconds into
   * seconds.
   */
  private double getCelerationFromStart(int startIndex, int endIndex) {
    SpeedEventTimeTuple startTuple = eventStreak.get(startIndex);
    SpeedEventTimeTuple endTuple = eventStreak.get(endIndex);

    double startSpeed = startTuple.speed;
    double endSpeed = endTuple.speed;
    long startTimestamp = startTuple.time;
    long endTimestamp = endTuple.time;
    double celeration = 0;
    if (Math.abs(startSpeed - endSpeed) >
        ApplicationSettings.sharedInstance.getMinSpeedChangeRequiredForCelerationEventMPS() &&
        (endTimestamp - startTimestamp) >
             ApplicationSettings.sharedInstance.getMinTimeDurationForCelerationEventsMilliseconds()) {
       celeration = 1000 * (endSpeed - startSpeed) / (endTimestamp - startTimestamp);
     }
    return celeration;
  }

  private void raiseEventIfThresholdsAreMet() {
    if (eventStreak.isEmpty()) {
      return;
    }

    // Compute all celeration events in the streak.
    double eventWithMaxCeleration = 0;
    long timestampForEventWithMaxCeleration = 0;
    // Tries every ordered pair of samples and keeps the signed value with the largest magnitude.
    // On a tie the earlier pair wins, and the event is stamped with that pair's start time.
    for (int startIndex = 0; startIndex < eventStreak.size(); ++startIndex) {
      for (int endIndex = startIndex + 1; endIndex < eventStreak.size(); ++endIndex) {
        double celeration = getCelerationFromStart(startIndex, endIndex);
        if (Math.abs(eventWithMaxCeleration) < Math.abs(celeration)) {
          eventWithMaxCeleration = celeration;
          timestampForEventWithMaxCeleration = eventStreak.get(startIndex).time;
        }
      }
    }

    // The streak type comes from the last sample; when called on a transition this is still the
    // previous type, because the new sample has not been appended yet.
    KalmanEvent streakType = eventStreak.get(eventStreak.size() - 1).kalmanEvent;

    if (streakType == KalmanEvent.EventAcceleration) {
      if (eventWithMaxCeleration > ApplicationSettings.sharedInstance.getAggressiveAccelerationThresholdMPS2()) {
        // Severity is the ratio to the threshold truncated to an int, then capped: 7 m/s² against
        // a 3 m/s² threshold gives 2.
        int severity = (int) (eventWithMaxCeleration / ApplicationSettings.sharedInstance.getAggressiveAccelerationThresholdMPS2());
        severity = Math.min(severity, kMaxCelerationSeverity);
        super.startEvent(ZDREventType.AggressiveAcceleration, timestampForEventWithMaxCeleration,
            kEventAccelerationMessage, String.format("{\"%s\" : %d}", kCelerationSeverity, severity), false);
        super.finishEvent(timestampForEventWithMaxCeleration);
        Log.d("GallevoSDKDebug", String.format("Acceleration events raised.. magnitude=%f", eventWithMaxCeleration));
      }
    } else if (streakType == KalmanEvent.EventBrake) {
      // The celeration stays signed and is negative when speed fell, so braking is tested for
      // falling below the threshold rather than above it.
      if (eventWithMaxCeleration < ApplicationSettings.sharedInstance.getHardBrakeThresholdMPS2()) {
        int severity = (int) (eventWithMaxCeleration / ApplicationSettings.sharedInstance.getHardBrakeThresholdMPS2());
        severity = Math.min(severity, kMaxCelerationSeverity);
        super.startEvent(ZDREventType.HardBrake, timestampForEventWithMaxCeleration,
            kEventHardBrakeMessage, String.format("{\"%s\" : %d}", kCelerationSeverity, severity), false);
        super.finishEvent(timestampForEventWithMaxCeleration);
        Log.d("GallevoSDKDebug", String.format("Hard Brake events raised.. magnitude=%f", eventWithMaxCeleration));
      }
    }

  }
}
