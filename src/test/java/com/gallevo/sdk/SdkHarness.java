/*
 * Builds the SDK's parts the way a completed setup would and provides helpers that imitate
 * platform input. The constructor seeds a battery broadcast, SessionInfo identity and service
 * settings. It creates one single-thread executor that the database, upload scheduler and
 * TripManager all share. It then writes those parts into Gallevo's private statics, marking the
 * SDK set up last. fix, manualDrive and activity each end with idle(), so a test can assert right
 * after calling them.
 */
package com.gallevo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.amazonaws.auth.BasicAWSCredentials;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.gallevo.sdk.data.SessionInfo;
import com.gallevo.sdk.database.DataPointDatabaseHelper;
import com.gallevo.sdk.services.UserActivityService;
import com.gallevo.sdk.uploader.SqsUploader;
import com.gallevo.sdk.uploader.UploadScheduler;
import com.gallevo.sdk.utilities.IndexedValue;
import com.gallevo.sdk.utilities.ServiceConfig;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Setup's key check cannot pass here, so tests begin behind it: this builds the parts as
 * Gallevo.setupInternal does after the check and puts them where Gallevo keeps them.
 */
final class SdkHarness {
  /**
   * Driver id for the harness's database and uploader; UploadTest expects uploaded messages to
   * carry it.
   */
  static final String DRIVER_ID = "driver000001";

  final Context context = RuntimeEnvironment.getApplication();
  final RecordingListener listener = new RecordingListener();
  /**
   * One thread shared by every part, so idle() can wait for all queued SDK work by queuing a no-op
   * behind it.
   */
  ScheduledExecutorService executor;
  DataPointDatabaseHelper database;
  UploadScheduler uploader;
  SqsUploader sqsUploader;

  /**
   * serviceConfigJson becomes the session's service settings; queueName picks the SQS queue, and
   * UploadTest passes a name with no queue behind it to make uploads fail.
   */
  SdkHarness(String serviceConfigJson, String queueName) throws Exception {
    // Set before any part is built, so battery reads during a test see level 80 on battery power.
    setBattery(80, 0);
    String androidId =
        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    SessionInfo.instance.setApplicationKey("key");
    SessionInfo.instance.setUserId("driver1");
    SessionInfo.instance.setAccountId("app1");
    SessionInfo.instance.setDeviceId(androidId);
    SessionInfo.instance.setSettings(
        new ServiceConfig(new IndexedValue(200, new JSONObject(serviceConfigJson))));
    executor = new ScheduledThreadPoolExecutor(1);
    database = new DataPointDatabaseHelper(context, executor, DRIVER_ID);
    sqsUploader = new SqsUploader("app1", DRIVER_ID, queueName,
        new BasicAWSCredentials("access", "secret"));
    uploader = new UploadScheduler(context, sqsUploader, executor, DRIVER_ID, database);
    TripManager tripManager = new TripManager(context, GallevoOperationMode.DRIVER_ANALYTICS,
        GallevoDriveDetectionMode.AUTO_ON, database, uploader, executor, listener);
    // These names must match Gallevo's private static fields; a mismatch throws
    // NoSuchFieldException here.
    setStatic("appContext", context);
    setStatic("executor", executor);
    setStatic("database", database);
    setStatic("uploader", uploader);
    setStatic("preferences", PreferenceManager.getDefaultSharedPreferences(context));
    Gallevo.tripManager = tripManager;
    // Set last, after every part is in place, because public calls check it before doing anything.
    setStatic("sdkSetup", true);
    idle();
  }

  SdkHarness() throws Exception {
    this("{}", "queue");
  }

  private static void setStatic(String name, Object value) throws Exception {
    Field field = Gallevo.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /**
   * Sends a sticky ACTION_BATTERY_CHANGED with the level out of a scale of 100; plugged 0 means on
   * battery.
   */
  void setBattery(int level, int plugged) {
    context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
  }

  /** Runs what is due on the main looper and waits for the shared executor's queue to drain. */
  void idle() throws Exception {
    // Each of up to three rounds runs the main looper, then queues a no-op on the single-thread
    // executor and waits for it, which returns only after everything queued before it has run.
    // Repeating covers work each side hands to the other. After teardown the executor would reject
    // the no-op, so the loop stops.
    for (int i = 0; i < 3 && !executor.isShutdown(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      executor.submit(new Runnable() {
        @Override
        public void run() {
        }
      }).get();
    }
    // A last pass runs looper work posted by the final executor tasks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A fix from the platform GPS provider, as the location stand-in hands it on. */
  void fix(double latitude, double longitude, float speed, long time) throws Exception {
    fix(latitude, longitude, speed, time, 5);
  }

  void fix(double latitude, double longitude, float speed, long time, float accuracy)
      throws Exception {
    // Moves the shadow clock a second per fix, so each fix's elapsed-realtime stamp follows the
    // previous one; the wall-clock time comes from the time argument instead.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(accuracy);
    location.setSpeed(speed);
    location.setTime(time);
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    android.location.LocationManager locationManager = (android.location.LocationManager)
        context.getSystemService(Context.LOCATION_SERVICE);
    // Delivers the fix to every listener registered on the GPS provider.
    shadowOf(locationManager).simulateLocation(location);
    idle();
  }

  /** Starts a manual drive through Gallevo and feeds it fixes about a metre apart. */
  void manualDrive(String trackingId, int fixes) throws Exception {
    Gallevo.startDrive(trackingId);
    idle();
    // Latitude steps of 0.00001° are about 1.11 m; the 40 ms pause keeps the current-time stamps
    // of consecutive fixes apart.
    for (int i = 0; i < fixes; i++) {
      Thread.sleep(40);
      fix(37.0 + i * 0.00001, -122.0, 10, System.currentTimeMillis());
    }
  }

  /** An activity recognition result sent to UserActivityService, as Play services sends it. */
  void activity(int type, int confidence) throws Exception {
    ActivityRecognitionResult result = new ActivityRecognitionResult(
        Arrays.asList(new DetectedActivity(type, confidence)), System.currentTimeMillis());
    Intent intent = new Intent(context, UserActivityService.class)
        .putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result);
    // Handles the intent at once on the test thread.
    Robolectric.buildIntentService(UserActivityService.class, intent).create().handleIntent();
    idle();
  }

  int gpsRequests() {
    return shadowOf((android.location.LocationManager) context
        .getSystemService(Context.LOCATION_SERVICE))
        .getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).size();
  }

  static final class RecordingListener implements GallevoListener {
    final List<DriveStartInfo> starts = new ArrayList<>();
    final List<DriveInfo> ends = new ArrayList<>();

    @Override
    public void onDriveStart(DriveStartInfo startInfo) {
      starts.add(startInfo);
    }

    @Override
    public void onDriveEnd(DriveInfo driveInfo) {
      ends.add(driveInfo);
    }
  }
}
