/*
 * Unit tests of the trip-detection states, run without Robolectric. Each state is built with a
 * DetectionContext of power mode and detection mode. Its handlers for activity results, fixes,
 * manual start and stop and context switches return the TripState that should follow. Several
 * calls on one object show how a state counts or times evidence across calls.
 */
package com.gallevo.sdk.tripdetection;

import static org.junit.Assert.assertEquals;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.thrift.ZDRDataCollectionPowerMode;
import com.gallevo.sdk.tripdetection.TripDetectionMachine.DetectionContext;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TripStatesTest {
  /**
   * Both contexts have automatic detection on and differ only in power mode.
   */
  private static final DetectionContext HIGH_POWER = new DetectionContext(
      new PowerModeSettings(ZDRDataCollectionPowerMode.HighPower),
      GallevoDriveDetectionMode.AUTO_ON);
  private static final DetectionContext MIXED_POWER = new DetectionContext(
      new PowerModeSettings(ZDRDataCollectionPowerMode.MixedPower),
      GallevoDriveDetectionMode.AUTO_ON);

  /** A result from type and confidence pairs. */
  private static ActivityRecognitionResult result(int... typesAndConfidences) {
    List<DetectedActivity> activities = new ArrayList<>();
    // Values come in type and confidence pairs; an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < typesAndConfidences.length; i += 2) {
      activities.add(new DetectedActivity(typesAndConfidences[i], typesAndConfidences[i + 1]));
    }
    return new ActivityRecognitionResult(activities, System.currentTimeMillis());
  }

  private static GPS gps(long timestamp, double latitude, double speed, int accuracy) {
    GPS gps = new GPS();
    gps.timestamp = timestamp;
    gps.latitude = latitude;
    gps.rawSpeed = speed;
    gps.horizontalAccuracy = accuracy;
    return gps;
  }

  @Test
  public void readyForDriveMovesOnAnInVehicleConfidenceOf25() {
    ReadyForDriveState state = new ReadyForDriveState(HIGH_POWER);
    assertEquals(TripState.READY_FOR_DRIVE,
        state.onActivityResult(result(DetectedActivity.IN_VEHICLE, 24)));
    // In-vehicle confidence 25 moves on even though STILL at 70 is likelier, where 24 alone did
    // not.
    assertEquals(TripState.MAYBE_IN_DRIVE,
        state.onActivityResult(
            result(DetectedActivity.STILL, 70, DetectedActivity.IN_VEHICLE, 25)));
    assertEquals(TripState.MANUAL_DRIVE, state.onManualStart("t1"));
    // Turning automatic detection off wins over waiting for a drive.
    assertEquals(TripState.AUTO_DETECTION_OFF, state.switchContext(new DetectionContext(
        HIGH_POWER.getPowerMode(), GallevoDriveDetectionMode.AUTO_OFF)));
  }

  @Test
  public void maybeInDriveNeedsThreeConfidentResultsOrThreeFastFixes() {
    MaybeInDriveState byActivity = new MaybeInDriveState(HIGH_POWER);
    assertEquals(TripState.MAYBE_IN_DRIVE,
        byActivity.onActivityResult(result(DetectedActivity.IN_VEHICLE, 90)));
    assertEquals(TripState.MAYBE_IN_DRIVE,
        byActivity.onActivityResult(result(DetectedActivity.IN_VEHICLE, 40)));
    assertEquals(TripState.MAYBE_IN_DRIVE,
        byActivity.onActivityResult(result(DetectedActivity.IN_VEHICLE, 95)));
    // The fourth result moves on: 90, 95 and 90 count, while 40 neither counts nor resets the
    // count.
    assertEquals(TripState.IN_DRIVE,
        byActivity.onActivityResult(result(DetectedActivity.IN_VEHICLE, 90)));
    // A fresh state falls back to ready on an in-vehicle confidence of 14.
    assertEquals(TripState.READY_FOR_DRIVE, new MaybeInDriveState(HIGH_POWER)
        .onActivityResult(result(DetectedActivity.IN_VEHICLE, 14)));

    MaybeInDriveState byGps = new MaybeInDriveState(HIGH_POWER);
    assertEquals(TripState.MAYBE_IN_DRIVE, byGps.onGpsUpdate(gps(1000, 37, 10, 5)));
    assertEquals(TripState.MAYBE_IN_DRIVE, byGps.onGpsUpdate(gps(2000, 37, 10, 31)));
    assertEquals(TripState.MAYBE_IN_DRIVE, byGps.onGpsUpdate(gps(3000, 37, 10, 5)));
    // The fix at accuracy 31 is passed over without a reset, so the third fix at accuracy 5 and
    // speed 10 moves on.
    assertEquals(TripState.IN_DRIVE, byGps.onGpsUpdate(gps(4000, 37, 10, 5)));

    MaybeInDriveState slow = new MaybeInDriveState(HIGH_POWER);
    assertEquals(TripState.MAYBE_IN_DRIVE, slow.onGpsUpdate(gps(1000, 37, 1, 5)));
    // A second slow fix 151 s after the first gives up and returns to ready.
    assertEquals(TripState.READY_FOR_DRIVE, slow.onGpsUpdate(gps(152000, 37, 1, 5)));
  }

  @Test
  public void lowerPowerModesEstimateAMissingSpeedFromTheLastFix() {
    MaybeInDriveState state = new MaybeInDriveState(MIXED_POWER);
    // 0.001 degrees of latitude is about 111 m, so 10 s apart is about 11 m/s.
    assertEquals(TripState.MAYBE_IN_DRIVE, state.onGpsUpdate(gps(0, 37.000, 50, 50)));
    assertEquals(TripState.MAYBE_IN_DRIVE, state.onGpsUpdate(gps(10000, 37.001, -1, 50)));
    assertEquals(TripState.MAYBE_IN_DRIVE, state.onGpsUpdate(gps(20000, 37.002, -1, 50)));
    // Only the fourth fix moves on, so the first, for all its reported speed of 50, is not one of
    // the three; -1 marks a missing speed.
    assertEquals(TripState.IN_DRIVE, state.onGpsUpdate(gps(30000, 37.003, -1, 50)));
  }

  @Test
  public void inDriveEndsWhenTheUserIsNoLongerInAVehicle() {
    InDriveState state = new InDriveState(HIGH_POWER, new TripStateListener());
    assertEquals(TripState.IN_DRIVE, state.onActivityResult(
        result(DetectedActivity.STILL, 60, DetectedActivity.IN_VEHICLE, 30)));
    // STILL 80 with in-vehicle 20 ends the drive, where STILL 60 with 30 did not.
    assertEquals(TripState.DRIVE_ENDING, state.onActivityResult(
        result(DetectedActivity.STILL, 80, DetectedActivity.IN_VEHICLE, 20)));
    // Walking ends it even with in-vehicle at 40.
    assertEquals(TripState.DRIVE_ENDING, state.onActivityResult(
        result(DetectedActivity.ON_FOOT, 60, DetectedActivity.IN_VEHICLE, 40)));
    // After reporting DRIVE_ENDING the same object still answers on its own terms: a still fix
    // does not end the drive.
    assertEquals(TripState.IN_DRIVE, state.onGpsUpdate(gps(0, 37, 0, 5)));
  }

  @Test
  public void driveEndingResumesOnFiveFastFixesAndEndsAfterTheTimeout() {
    long now = System.currentTimeMillis();
    DriveEndingState resumed = new DriveEndingState(HIGH_POWER);
    for (int i = 0; i < 4; i++) {
      assertEquals(TripState.DRIVE_ENDING, resumed.onGpsUpdate(gps(now + i * 1000, 37, 10, 5)));
    }
    // The fifth fast fix returns to the drive; the first four did not.
    assertEquals(TripState.IN_DRIVE, resumed.onGpsUpdate(gps(now + 5000, 37, 10, 5)));

    DriveEndingState ending = new DriveEndingState(HIGH_POWER);
    // Walking right after the stop is a red light, not the end of the drive.
    assertEquals(TripState.DRIVE_ENDING,
        ending.onActivityResult(result(DetectedActivity.ON_FOOT, 90)));
    // Timestamps count from now, read before the state is made; a still fix at 299 s keeps waiting
    // and one at 302 s ends the drive.
    assertEquals(TripState.DRIVE_ENDING, ending.onGpsUpdate(gps(now + 299000, 37, 0, 5)));
    assertEquals(TripState.READY_FOR_DRIVE, ending.onGpsUpdate(gps(now + 302000, 37, 0, 5)));
    // An inaccurate fix still moves the clock on.
    assertEquals(TripState.READY_FOR_DRIVE,
        new DriveEndingState(HIGH_POWER).onGpsUpdate(gps(now + 302000, 37, 10, 500)));
    // Mixed power still waits at 302 s, so its wait runs longer than high power's.
    assertEquals(TripState.DRIVE_ENDING,
        new DriveEndingState(MIXED_POWER).onGpsUpdate(gps(now + 302000, 37, 0, 5)));

    DetectionContext off = new DetectionContext(HIGH_POWER.getPowerMode(),
        GallevoDriveDetectionMode.AUTO_OFF);
    // With automatic detection off, the same timeout leads to AUTO_DETECTION_OFF instead of ready.
    assertEquals(TripState.AUTO_DETECTION_OFF,
        new DriveEndingState(off).onGpsUpdate(gps(now + 302000, 37, 0, 5)));
  }

  @Test
  public void manualDriveLeavesOnlyOnStop() {
    ManualDriveState state = new ManualDriveState("t1", HIGH_POWER);
    // A manual drive ignores activity, here walking at full confidence.
    assertEquals(TripState.MANUAL_DRIVE,
        state.onActivityResult(result(DetectedActivity.ON_FOOT, 100)));
    assertEquals(TripState.MANUAL_DRIVE, state.switchContext(new DetectionContext(
        HIGH_POWER.getPowerMode(), GallevoDriveDetectionMode.AUTO_OFF)));
    // The switch to auto-off was kept though not acted on: the stop leads to AUTO_DETECTION_OFF,
    // where a drive never switched goes back to ready.
    assertEquals(TripState.AUTO_DETECTION_OFF, state.nextStateOnStop());
    assertEquals(TripState.READY_FOR_DRIVE,
        new ManualDriveState("t2", HIGH_POWER).nextStateOnStop());
    // Switching automatic detection back on leaves the off state for ready.
    assertEquals(TripState.READY_FOR_DRIVE, new AutoDetectionOffState(HIGH_POWER)
        .switchContext(HIGH_POWER));
  }
}
