/*
 * Drives the accident-detection states directly: a PendingAccidentState is made for a trigger at
 * TRIGGER and fed fixes through onGps or a deadline through onTimeout, and each call returns the
 * state to use next. Every fix is also added to the AccidentDetector's GPS buffer as it is built,
 * and the events the states report are read back from the database.
 */
package com.gallevo.sdk.eventdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.database.DataPointDatabaseHelper;
import com.gallevo.sdk.database.RecoveryTest;
import com.gallevo.sdk.eventdetection.accident.AccidentConfig;
import com.gallevo.sdk.eventdetection.accident.DetectionState;
import com.gallevo.sdk.eventdetection.accident.MonitoringState;
import com.gallevo.sdk.eventdetection.accident.PendingAccidentState;
import com.gallevo.sdk.thrift.ZDREventType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccidentStatesTest {
  private static final long TRIGGER = 1000000L;
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Its RecordingExecutor keeps the helper's scheduled tasks from running during these tests.
   */
  private final DataPointDatabaseHelper database =
      new DataPointDatabaseHelper(context, new RecoveryTest.RecordingExecutor(), "accident0001");
  private final AccidentDetector detector = new AccidentDetector(context, database,
      LocalBroadcastManager.getInstance(context), new JSONObject());

  private GPS gps(long offset, double latitude, double speed) {
    GPS gps = new GPS();
    gps.timestamp = TRIGGER + offset;
    gps.latitude = latitude;
    gps.rawSpeed = speed;
    // Fixes are built in time order and added sorted, so the buffer holds the trigger fix followed
    // by those passed on.
    detector.getGpsBuffer().addSorted(gps);
    return gps;
  }

  /** The state after a trigger at TRIGGER, at 37.0 and the given speed, then the given fixes. */
  private DetectionState pending(double speed, GPS... fixes) {
    DetectionState state = new PendingAccidentState(detector, new AccidentConfig(new JSONObject()),
        TRIGGER, gps(0, 37.0, speed));
    for (GPS fix : fixes) {
      state = state.onGps(fix);
    }
    return state;
  }

  private List<Event> events() {
    return database.queryPoints(Event.class, 0, 0, -1);
  }

  @Test
  public void aSlowTriggerIsReportedOnceAsNearAccident() {
    // Speed 5 at the trigger, then a minute standing still at the same spot.
    DetectionState state = pending(5, gps(1000, 37.0, 0), gps(61000, 37.0, 0));
    assertTrue(state instanceof MonitoringState);
    // One more fix once monitoring, and there is still only one event.
    state.onGps(gps(62000, 37.0, 0));
    assertEquals(1, events().size());
    assertEquals(ZDREventType.NearAccident, events().get(0).eventType);
  }

  @Test
  public void aTimeoutMeasuresTheStopFromWhereTheCarStandsStill() throws Exception {
    Motion motion = new Motion();
    motion.timestamp = TRIGGER;
    detector.getMotionBuffer().addSorted(motion);
    // Driven on for three fixes, then still back at the trigger's spot from 4 s on.
    pending(20, gps(1000, 37.001, 20), gps(2000, 37.002, 20), gps(3000, 37.003, 20),
        gps(4000, 37.0, 0), gps(5000, 37.0, 0)).onTimeout(TRIGGER + 20000);
    JSONObject data = new JSONObject(events().get(0).data);
    // The failure message shows the whole reason.
    assertTrue(data.getString("reason"), data.getString("reason").endsWith("SD:1.00"));
    // The reported position is 37.0, where the car stood still from 4 s on, not 37.003, where it
    // last moved.
    assertEquals(37.0, data.getJSONObject("gps").getDouble("latitude"), 1e-9);
  }
}
