/*
 * Runs drives end to end through SdkHarness, which feeds Gallevo platform fixes,
 * activity-recognition intents and shadow sensor events. Each test pushes input and calls
 * sdk.idle() so the main looper and the shared executor finish what that input queued. It then
 * checks the stored rows, the GPS listeners the shadow LocationManager holds, and the callbacks
 * the recording listener collected in order.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.content.LocalBroadcastManager;

import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.Battery;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.database.DataPointDatabaseHelper;
import com.gallevo.sdk.eventdetection.EventDispatcher;
import com.gallevo.sdk.manager.BatteryReceiver;
import com.gallevo.sdk.services.UserActivityService;
import com.gallevo.sdk.thrift.ZDREventType;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
  /**
   * Built at the start of each test; fastFixes reads it, so it must be set before that helper
   * runs.
   */
  private SdkHarness sdk;

  /**
   * Gallevo keeps its parts in static fields; this returns it to the not-set-up state before the
   * next test builds its harness.
   */
  @After
  public void tearDown() {
    Gallevo.teardown();
  }

  /**
   * Sends count fixes 0.001° of latitude (about 111 m) and 10 s apart, each reporting 10 m/s, so
   * the implied speed is about 11 m/s. A call with count 6 after one with count 3 replays the
   * first three positions and timestamps before adding three more.
   */
  private void fastFixes(long start, int count) throws Exception {
    for (int i = 0; i < count; i++) {
      sdk.fix(37.0 + i * 0.001, -122.0, 10, start + i * 10000L);
    }
  }

  @Test
  public void manualDrive() throws Exception {
    sdk = new SdkHarness();
    // Five fixes about 1.11 m apart; the drive's start location is the first fix, latitude 37.0.
    sdk.manualDrive("t1", 5);
    assertEquals(1, sdk.listener.starts.size());
    assertEquals(37.0, sdk.listener.starts.get(0).startLocation.latitude, 1e-9);

    // While a drive runs, a start with an empty tracking id and a stop naming another id are both
    // expected to leave it running, so no end is reported.
    Gallevo.startDrive("");
    Gallevo.stopDrive("other");
    sdk.idle();
    assertTrue(sdk.listener.ends.isEmpty());

    Gallevo.stopDrive();
    sdk.idle();
    List<Trip> trips = sdk.database.queryPoints(Trip.class, 0, 0, -1);
    assertEquals(1, trips.size());
    Trip trip = trips.get(0);
    assertEquals("t1", trip.trackingId);
    // Four gaps of 0.00001° latitude, about 1.11 m each, add up to about 4.45 m.
    assertEquals(4.45, trip.distance, 0.01);
    assertTrue(trip.driveTime > 0);
    assertEquals(trip.distance / trip.driveTime, trip.averageSpeed, 1e-9);
    assertEquals(1, sdk.listener.ends.size());
    DriveInfo info = sdk.listener.ends.get(0);
    assertTrue(info.isValid);
    // The drive reports two waypoints; the second is the last fix, at 37.00004.
    assertEquals(2, info.waypoints.size());
    assertEquals(37.00004, info.waypoints.get(1).latitude, 1e-9);
  }

  @Test
  public void inaccurateFixesAndImpossibleJumpsAddNoDistance() throws Exception {
    sdk = new SdkHarness();
    Gallevo.startDrive("t1");
    sdk.idle();
    long now = System.currentTimeMillis();
    sdk.fix(37.0, -122.0, 10, now);
    // 1.1 km in one second is faster than 100 m/s.
    sdk.fix(37.01, -122.0, 10, now + 1000);
    // This fix's accuracy radius is 31 m, against the 5 m the other fixes report.
    sdk.fix(37.0005, -122.0, 10, now + 2000, 31);
    sdk.fix(37.0001, -122.0, 10, now + 3000);
    Gallevo.stopDrive();
    sdk.idle();
    // 11.1 m is the 0.0001° from the first fix to the last, so neither the jump to 37.01 nor the
    // 31 m fix adds a leg.
    assertEquals(11.1, sdk.database.queryPoints(Trip.class, 0, 0, -1).get(0).distance, 0.1);
  }

  @Test
  public void sessionIdIsStampedOnDrivesWhileTheSessionLasts() throws Exception {
    sdk = new SdkHarness();
    Gallevo.startSession("s1");
    sdk.manualDrive("t1", 1);
    // stopSession follows stopDrive with no idle in between, and the first drive is still expected
    // to carry s1.
    Gallevo.stopDrive();
    Gallevo.stopSession();
    sdk.manualDrive("t2", 1);
    Gallevo.stopDrive();
    sdk.idle();
    // Rows come back in saving order, so index 0 is the first drive and index 1 the second.
    List<PartialTrip> partials = sdk.database.queryPoints(PartialTrip.class, 0, 0, -1);
    List<Trip> trips = sdk.database.queryPoints(Trip.class, 0, 0, -1);
    assertEquals(2, trips.size());
    assertEquals("s1", partials.get(0).sessionId);
    assertEquals("s1", trips.get(0).sessionId);
    // Outside a session the id is the empty string, not null.
    assertEquals("", partials.get(1).sessionId);
    assertEquals("", trips.get(1).sessionId);
  }

  @Test
  public void detectionModeOffStopsAutomaticDrivesButNotManualOnes() throws Exception {
    sdk = new SdkHarness();
    // With AUTO_ON, the freshly built harness already holds one GPS listener.
    assertEquals(1, sdk.gpsRequests());
    Gallevo.setGallevoDriveDetectionMode(GallevoDriveDetectionMode.AUTO_OFF);
    sdk.idle();
    // AUTO_OFF drops it, and even a fully confident in-vehicle result does not bring it back.
    assertEquals(0, sdk.gpsRequests());
    sdk.activity(DetectedActivity.IN_VEHICLE, 100);
    assertEquals(0, sdk.gpsRequests());

    // A manual drive still starts and ends under AUTO_OFF, and its end leaves no GPS listener
    // behind.
    sdk.manualDrive("t1", 2);
    assertEquals(1, sdk.listener.starts.size());
    Gallevo.stopDrive();
    sdk.idle();
    assertEquals(1, sdk.listener.ends.size());
    assertEquals(0, sdk.gpsRequests());

    Gallevo.setGallevoDriveDetectionMode(GallevoDriveDetectionMode.AUTO_ON);
    sdk.idle();
    sdk.activity(DetectedActivity.IN_VEHICLE, 100);
    // Back on AUTO_ON, the same in-vehicle result raises the count to two.
    assertEquals(2, sdk.gpsRequests());
  }

  @Test
  public void aGeofenceExitAsksForLocationAgain() throws Exception {
    sdk = new SdkHarness();
    assertEquals(1, sdk.gpsRequests());
    // A fix sets the fence; the request lasts a minute, so a fix an hour later ends it.
    sdk.fix(37.0, -122.0, 0, System.currentTimeMillis());
    ShadowSystemClock.advanceBy(Duration.ofHours(1));
    sdk.fix(37.0, -122.0, 0, System.currentTimeMillis());
    assertEquals(0, sdk.gpsRequests());

    // As the fence's PendingIntent sends an exit to UserActivityService.
    Intent exit = new Intent(sdk.context, UserActivityService.class).putStringArrayListExtra(
        GeofencingEvent.EXTRA_TRIGGERING_GEOFENCES,
        new ArrayList<>(Arrays.asList("com.gallevo.sdk.Geofence")));
    // handleIntent runs the service's intent handling at once on the test thread; the idle after
    // it drains what that handling queued.
    Robolectric.buildIntentService(UserActivityService.class, exit).create().handleIntent();
    sdk.idle();
    assertEquals(1, sdk.gpsRequests());
  }

  @Test
  public void automaticDrive() throws Exception {
    sdk = new SdkHarness();
    long now = System.currentTimeMillis();
    // An in-vehicle result at 80% confidence takes the listener count from one to two, and three
    // fixes over 20 s do not yet start a drive.
    sdk.activity(DetectedActivity.IN_VEHICLE, 80);
    assertEquals(2, sdk.gpsRequests());
    fastFixes(now, 3);
    assertTrue(sdk.listener.starts.isEmpty());
    fastFixes(now, 6);
    assertEquals(1, sdk.listener.starts.size());
    // After an on-foot result, a still fix 400 s later ends the drive and saves it.
    sdk.activity(DetectedActivity.ON_FOOT, 90);
    sdk.fix(37.005, -122.0, 0, now + 400000L);
    List<Trip> trips = sdk.database.queryPoints(Trip.class, 0, 0, -1);
    assertEquals(1, trips.size());
    // 0.005° of latitude from 37.000 to 37.005 is about 555 m, checked within 2 m.
    assertEquals(555, trips.get(0).distance, 2);
    assertTrue(trips.get(0).driveTime >= 30);
    assertTrue(sdk.listener.ends.get(0).isValid);
    assertEquals(2, sdk.database.queryPoints(RecognizedActivity.class, 0, 0, -1).size());

    // A drive shorter than 30 s is discarded and reported invalid.
    now = System.currentTimeMillis();
    sdk.activity(DetectedActivity.IN_VEHICLE, 80);
    // Three fixes over 20 s, then one back at 37.0 stamped a second after the first.
    fastFixes(now, 3);
    sdk.fix(37.0, -122.0, 10, now + 1000L);
    sdk.activity(DetectedActivity.ON_FOOT, 90);
    sdk.fix(37.0, -122.0, 0, now + 400000L);
    assertEquals(1, sdk.database.queryPoints(Trip.class, 0, 0, -1).size());
    assertEquals(2, sdk.listener.ends.size());
    assertFalse(sdk.listener.ends.get(1).isValid);
  }

  @Test
  public void recordsPartialTripGpsMotionAndBatteryDuringADrive() throws Exception {
    sdk = new SdkHarness();
    SensorManager sensors = (SensorManager) sdk.context.getSystemService(Context.SENSOR_SERVICE);
    // The gyroscope is added to the shadow SensorManager before the drive starts;
    // sendSensorEventToListeners reaches only listeners registered on it.
    Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    shadowOf(sensors).addSensor(gyroscope);
    sdk.manualDrive("t1", 2);
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(gyroscope, new float[] {0.25f, 0.5f, 0.75f}).build());
    // A real 600 ms wait, not a shadow-clock step, comes before idle drains the executor.
    Thread.sleep(600);
    sdk.idle();
    assertEquals(1, sdk.database.queryPoints(PartialTrip.class, 0, 0, -1).size());
    assertEquals(2, sdk.database.queryPoints(GPS.class, 0, 0, -1).size());
    assertEquals(80, sdk.database.queryPoints(Battery.class, 0, 0, -1).get(0).batteryLevel);
    List<Motion> motions = sdk.database.queryPoints(Motion.class, 0, 0, -1);
    // The last Motion row carries the event's third value, 0.75, as gyroscopeZ.
    assertEquals(0.75, motions.get(motions.size() - 1).gyroscopeZ, 1e-6);
  }

  @Test
  public void drivingEventsAreSavedAndBroadcast() throws Exception {
    sdk = new SdkHarness();
    final List<String> broadcasts = new ArrayList<>();
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent.getAction());
      }
    };
    // One action for each ZDREventType, so the receiver sees every event broadcast.
    IntentFilter filter = new IntentFilter();
    for (ZDREventType type : ZDREventType.values()) {
      filter.addAction(EventDispatcher.getEventAction(type));
    }
    LocalBroadcastManager.getInstance(sdk.context).registerReceiver(receiver, filter);
    SensorManager sensors = (SensorManager) sdk.context.getSystemService(Context.SENSOR_SERVICE);
    Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    shadowOf(sensors).addSensor(gyroscope);

    Gallevo.startDrive("t1");
    sdk.idle();
    long now = System.currentTimeMillis();
    float[] speeds = {6, 12, 18, 24, 30, 24, 18, 12, 6};
    for (int i = 0; i < speeds.length; i++) {
      // All fixes sit at one spot and only the reported speed changes: it climbs 6 m/s each second
      // to 30, then falls the same way.
      sdk.fix(37.0, -122.0, speeds[i], now + i * 1000L);
    }
    // A single rotation on x and y, followed by a 4 s real wait, comes before the check for
    // PhoneUse.
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(gyroscope, new float[] {2f, 2f, 0f}).build());
    Thread.sleep(4000);
    sdk.idle();
    Gallevo.stopDrive();
    sdk.idle();

    List<ZDREventType> types = new ArrayList<>();
    for (Event event : sdk.database.queryPoints(Event.class, 0, 0, -1)) {
      types.add(event.eventType);
    }
    // Each of these types must be both saved as an Event row and broadcast under its action.
    for (ZDREventType type : new ZDREventType[] {ZDREventType.AggressiveAcceleration,
        ZDREventType.HardBrake, ZDREventType.PhoneUse, ZDREventType.DataCollectionState}) {
      assertTrue(type.name(), types.contains(type));
      assertTrue(type.name(), broadcasts.contains(EventDispatcher.getEventAction(type)));
    }
  }

  @Test
  public void accidentIsDetectedWhereTheSensorsSupportIt() throws Exception {
    // The service settings set max_pre_speed_mps to 9, below the 20 m/s of the fixes that follow.
    sdk = new SdkHarness(
        "{\"service_settings\": {\"accident_detection\": {\"max_pre_speed_mps\": 9}}}",
        "queue");
    SensorManager sensors = (SensorManager) sdk.context.getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    // The accelerometer reports a 78.4 m/s² maximum range; linear-acceleration and gravity sensors
    // are added beside it.
    shadowOf(accelerometer).setMaximumRange(78.4f);
    Sensor linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
    Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    shadowOf(sensors).addSensor(accelerometer);
    shadowOf(sensors).addSensor(linear);
    shadowOf(sensors).addSensor(gravity);
    Gallevo.startDrive("t1");
    sdk.idle();

    // Eleven fixes at 20 m/s open the detector's speed gate and start its 100 Hz sampler.
    long now = System.currentTimeMillis();
    for (int i = 0; i <= 10; i++) {
      // i runs from 0 to 10, stamping the fixes one second apart from now − 10 s to now.
      sdk.fix(37.0, -122.0, 20, now - 10000 + i * 1000L);
    }
    // A 45 m/s^2 horizontal jolt, then the car stands still for a minute.
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(gravity, new float[] {0f, 0f, 9.81f}).build());
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(linear, new float[] {45f, 0f, 0f}).build());
    Thread.sleep(600);
    sdk.fix(37.0, -122.0, 0, now + 1000);
    sdk.fix(37.0, -122.0, 0, now + 62000);

    List<Event> events = sdk.database.queryPoints(Event.class, 0, 0, -1);
    boolean accident = false;
    for (Event event : events) {
      // |= keeps the flag true once any saved event is an Accident.
      accident |= event.eventType == ZDREventType.Accident;
    }
    assertTrue(accident);
    assertFalse(sdk.database.queryPoints(AccidentMotion.class, 0, 0, -1).isEmpty());
  }

  @Test
  public void teardownStopsEverythingAndLaterCallsDoNothing() throws Exception {
    sdk = new SdkHarness();
    sdk.manualDrive("t1", 1);
    Gallevo.teardown();
    // idle's loop skips the executor once it is shut down, so only the main looper runs here.
    sdk.idle();
    assertFalse(Gallevo.isSDKSetup());
    assertEquals(0, sdk.gpsRequests());
    SensorManager sensors = (SensorManager) sdk.context.getSystemService(Context.SENSOR_SERVICE);
    assertTrue(shadowOf(sensors).getListeners().isEmpty());
    assertTrue(sdk.executor.isShutdown());
    // Reflection reads the helper's private database handle to check that teardown closed it.
    Field database = DataPointDatabaseHelper.class.getDeclaredField("database");
    database.setAccessible(true);
    assertFalse(((SQLiteDatabase) database.get(sdk.database)).isOpen());
    for (ShadowApplication.Wrapper wrapper
        : shadowOf((Application) sdk.context).getRegisteredReceivers()) {
      assertFalse(wrapper.getBroadcastReceiver() instanceof BatteryReceiver);
    }
    // Clearing the log makes the first GallevoSDKLog entry the one startDrive writes next.
    ShadowLog.clear();
    Gallevo.startDrive("t2");
    assertEquals(0, sdk.gpsRequests());
    assertTrue(ShadowLog.getLogsForTag("GallevoSDKLog").get(0).msg
        .contains("Cannot call startDrive before setup"));
  }
}
