/*
 * Tracks one drive at a time and routes device events into trip detection. GPS points arrive by
 * local broadcast, and they are added to the active drive, if any, and always passed to the
 * TripDetectionMachine. Activity, power and geofence callbacks also reach that machine or the
 * geofence manager. startDrive restarts location and sensor collection, starts event detection,
 * holds a wake lock, persists a partial Trip and broadcasts the start. endDrive picks the end
 * time, computes duration, speed and validity, saves and may upload valid trips, broadcasts the
 * end and releases the lock. Every method that touches shared state is synchronized on the
 * instance, and stop() unregisters everything, after which guarded callbacks return early.
 */
package com.gallevo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationRequest;
import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.SessionInfo;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.database.DataPointDatabaseHelper;
import com.gallevo.sdk.eventdetection.EventDispatcher;
import com.gallevo.sdk.manager.BatteryMonitor;
import com.gallevo.sdk.manager.BatteryReceiver;
import com.gallevo.sdk.manager.DriveEventReceiver;
import com.gallevo.sdk.manager.GeofenceManager;
import com.gallevo.sdk.manager.LocationUpdateManager;
import com.gallevo.sdk.manager.MotionSensor;
import com.gallevo.sdk.manager.UserActivityManager;
import com.gallevo.sdk.tripdetection.PowerModeSettings;
import com.gallevo.sdk.tripdetection.TripDetectionMachine;
import com.gallevo.sdk.uploader.UploadScheduler;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public final class TripManager implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Set only by stop(). Methods that dereference tripDetector check it first, because stop() nulls
   * tripDetector.
   */
  private boolean stopped = false;

  private Context context;
  private DataPointDatabaseHelper tripDatabase;
  private UploadScheduler uploader;
  private ScheduledExecutorService executor;
  private LocalBroadcastManager localBroadcastManager;
  private UserActivityManager activityRecognitionManager;
  private GeofenceManager geofenceManager;
  /**
   * Holds a BatteryMonitor, created and stopped together with the motion sensor in startSensors
   * and stopSensors.
   */
  private BatteryMonitor userActivityManager;
  private LocationUpdateManager locationUpdateManager;
  private EventDispatcher eventDetector;
  private MotionSensor sensorManager;
  private DriveEventReceiver driveEventReceiver;
  private BatteryReceiver systemEventReceiver;
  private TripDetectionMachine tripDetector;
  /**
   * The interval last applied. onSettingsUpdated compares it with the current setting to decide
   * whether to restart activity updates.
   */
  private int activityRecognitionIntervalSeconds;
  /**
   * Non-null only between startDrive and endDrive. startDrive returns early while it is set, so at
   * most one drive is tracked.
   */
  private ActiveDrive activeDrive;
  private WakeLockHolder wakeLockHolder;

  private GpsReceiver gpsReceiver = null;

  /**
   * Registers the GPS receiver, the battery receiver, the listener and the preference listener,
   * and stop() unregisters them all.
   */
  TripManager(Context context,
              GallevoOperationMode operationMode,
              GallevoDriveDetectionMode driveDetectionMode,
              DataPointDatabaseHelper db,
              UploadScheduler uploader,
              ScheduledExecutorService executor,
              GallevoListener listener) {
    this.context = context;
    this.tripDatabase = db;
    this.uploader = uploader;
    this.executor = executor;

    this.localBroadcastManager = LocalBroadcastManager.getInstance(context);

    this.activityRecognitionManager = new UserActivityManager(context, executor);
    this.activityRecognitionIntervalSeconds = ApplicationSettings.sharedInstance.getActivityRecognitionUpdateIntervalSeconds();

    // Created before the GPS receiver is registered, so points that arrive right after
    // registration find a detector in onGpsPoint.
    this.tripDetector = new TripDetectionMachine(context, operationMode, driveDetectionMode, this);

    setListener(listener);

    this.systemEventReceiver = new BatteryReceiver(this);
    // Registered with the Context rather than LocalBroadcastManager, because battery and power
    // broadcasts come from the system, not from within the process.
    context.registerReceiver(this.systemEventReceiver, BatteryReceiver.getIntentFilter());

    this.gpsReceiver = new GpsReceiver();
    LocalBroadcastManager.getInstance(context).registerReceiver(this.gpsReceiver, new IntentFilter("kNotificationNewGPSPoint"));

    // onSharedPreferenceChanged reacts only to one key, which triggers onSettingsUpdated.
    PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
  }

  /**
   * Replaces any previous receiver, so at most one listener gets drive events. Passing null only
   * unregisters, which is how stop() detaches the listener.
   */
  public synchronized void setListener(GallevoListener listener) {
    if (driveEventReceiver != null) {
      localBroadcastManager.unregisterReceiver(driveEventReceiver);
      driveEventReceiver = null;
    }

    if (listener != null) {
      driveEventReceiver = new DriveEventReceiver(listener, tripDatabase);
      localBroadcastManager.registerReceiver(driveEventReceiver, DriveEventReceiver.getIntentFilter());
    }
  }

  public static TripManager getInstance() {
    return Gallevo.tripManager;
  }

  /**
   * After this call tripDetector is null. Guarded methods return early once stopped is set.
   */
  public synchronized void stop() {
    // Undoes each registration made in the constructor. The receivers are detached before the
    // detector is stopped, so no broadcast reaches a detector that is being shut down.
    LocalBroadcastManager.getInstance(context).unregisterReceiver(gpsReceiver);
    gpsReceiver = null;

    setListener(null);
    context.unregisterReceiver(systemEventReceiver);
    systemEventReceiver = null;
    PreferenceManager.getDefaultSharedPreferences(context)
        .unregisterOnSharedPreferenceChangeListener(this);

    tripDetector.stop();
    tripDetector = null;

    stopped = true;
  }

  public synchronized void setDriveDetectionMode(GallevoDriveDetectionMode newMode) {
    if (stopped) {
      return;
    }
    tripDetector.setDetectionMode(newMode);
  }

  public synchronized void setTrackingId(String trackingId) {
    if (stopped) {
      return;
    }
    this.tripDetector.startManualTrip(trackingId);
  }

  public synchronized void resumeTracking() {
    if (stopped) {
      return;
    }
    this.tripDetector.checkForStop();
  }

  /**
   * Not guarded by stopped. These calls only connect or disconnect the activity recognition
   * manager.
   */
  public synchronized void startActivityUpdates() {
    activityRecognitionManager.connect();
  }

  public synchronized void stopActivityUpdates() {
    activityRecognitionManager.disconnect();
  }

  /**
   * Does nothing if a manager already exists, so a new LocationRequest takes effect only after
   * stopLocationUpdates; startDrive relies on this.
   */
  public synchronized void startLocationUpdates(LocationRequest locationRequest) {
    if (locationUpdateManager == null) {
      this.locationUpdateManager = new LocationUpdateManager(context, executor, this.tripDatabase, locationRequest);
      this.locationUpdateManager.connect();
    }
  }

  public synchronized void stopLocationUpdates() {
    if (this.locationUpdateManager != null) {
      this.locationUpdateManager.disconnect();
      this.locationUpdateManager = null;
    }
  }

  private synchronized void startEventDetection() {
    if (eventDetector == null) {
      eventDetector = new EventDispatcher(context, tripDatabase);
      eventDetector.start();
    }
  }

  /**
   * The trip's end timestamp is passed to the dispatcher, so event detection is bounded by the
   * chosen trip end rather than the moment of the call.
   */
  private synchronized void stopEventDetection(long tripEndTimestamp) {
    if (this.eventDetector != null) {
      this.eventDetector.stop(tripEndTimestamp);
      this.eventDetector = null;
    }
  }


  /**
   * Each component is created and started lazily, so repeated calls do not start duplicates.
   */
  public synchronized void startSensors() {
    if (userActivityManager == null) {
      this.userActivityManager = new BatteryMonitor(context, this.tripDatabase, executor);
      this.userActivityManager.start();
    }

    if (sensorManager == null) {
      this.sensorManager = MotionSensor.create(context, this.tripDatabase);
      this.sensorManager.start();
    }

  }

  public synchronized void stopSensors() {
    if (this.userActivityManager != null) {
      this.userActivityManager.stop();
      this.userActivityManager = null;
    }

    if (this.sensorManager != null) {
      this.sensorManager.stop();
      this.sensorManager = null;
    }
  }

  public synchronized void onActivityRecognized(ActivityRecognitionResult activityResult) {
    if (stopped) {
      return;
    }
    RecognizedActivity recognizedActivity = RecognizedActivity.fromActivityRecognitionResult(activityResult);
    // The activity is stored before the detector sees it, so it is persisted even if detection
    // changes state.
    tripDatabase.saveRecognizedActivity(recognizedActivity);
    tripDetector.onActivityResult(activityResult);
  }

  public synchronized void onPowerIntent(Intent intent) {
    if (stopped) {
      return;
    }
    tripDetector.onPowerChanged(intent);
  }

  public synchronized void startGeofencing() {
    if (geofenceManager == null) {
      geofenceManager = new GeofenceManager(context, executor);
      geofenceManager.connect();
    }
  }

  public synchronized void stopGeofencing() {
    if (this.geofenceManager != null) {
      geofenceManager.disconnect();
      geofenceManager = null;
    }
  }

  public synchronized void onGeofenceBreach(List<Geofence> triggeringGeofences) {
    if (stopped || geofenceManager == null) {
      return;
    }
    new StringBuilder()
        .append("Breached geo fence : ")
        .append(triggeringGeofences.get(0).toString())
        .toString();
    // The first triggering geofence is only read into a string. The manager is then reconnected,
    // which renews its geofences.
    geofenceManager.reconnect();
  }

  public synchronized void startDrive(String trackingId, PowerModeSettings powerModeSettings, LocationRequest locationRequest) {
    // DRIVE IS ALREADY ACTIVE
    if (activeDrive != null) {
      return;
    }
    // ACQUIRE AND STORE THE WAKELOCK
    if (wakeLockHolder == null) {
      // The wake lock is acquired here and released only at the end of endDrive, so the CPU stays
      // awake for the whole drive.
      wakeLockHolder = new WakeLockHolder();
    }
    // RESTART LOCATION UPDATES AND SENSORS
    stopLocationUpdates();
    stopSensors();
    if (powerModeSettings.isHighPower()) {
      startSensors();
    }
    startLocationUpdates(locationRequest);
    // START EVENT DETECTION
    startEventDetection();

    // CONFIGURE A PARTIAL TRIP
    activeDrive = new ActiveDrive();
    // A non-empty trackingId marks a manual drive; null or empty means auto-detected. autoStart is
    // stored as the inverse.
    activeDrive.manualStart = trackingId != null && !"".equals(trackingId);
    activeDrive.trip.trackingId = (trackingId == null) ? "" : trackingId;
    final String sessionId = SessionInfo.instance.getUserName();
    activeDrive.trip.sessionId = (sessionId == null) ? "" : sessionId;
    activeDrive.trip.timestamp = new java.util.Date().getTime();
    activeDrive.trip.accelerometerFrequency = ApplicationSettings.sharedInstance.getAccelerometerFrequency();
    activeDrive.trip.autoStart = !activeDrive.manualStart;
    activeDrive.trip.buildNumber = "android-1.1.3";
    activeDrive.trip.deviceMode = "Device";
    activeDrive.trip.deviceVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
    activeDrive.trip.deviceType = android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL;
    activeDrive.trip.minDriveSpeedMPS = ApplicationSettings.sharedInstance.getMinSpeedForDriveMPS();
    activeDrive.trip.maxIdleTimeSeconds = ApplicationSettings.sharedInstance.getMaxIdleTimeSeconds();
    activeDrive.trip.tripType = "drive";
    // save a partial trip information to db
    tripDatabase.savePartialTrip(new PartialTrip(this.activeDrive.trip));
    tripDatabase.flushIfNeeded(true);
    // broadcast a new trip event
    broadcastTripEvent(true, true);
    broadcastPowerModeChange(powerModeSettings);
  }

  public synchronized void endDrive(PowerModeSettings powerModeSettings) {
    if (activeDrive == null) {
      return;
    }
    // For an auto-started drive in high power mode, the end is backdated to the last point moving
    // at 2 m/s or more, or to the start if there was none. Otherwise the trip ends now. For
    // example, timestamp 1,000,000 ms and last moving point 1,600,000 ms give a driveTime of 600
    // s.
    if (!isDriveActive() && powerModeSettings.isHighPower()) {
      // determine the timestamp of trip end
      // without a moving gps point the trip ends at its start
      if (null == activeDrive.lastMovingGps) {
        activeDrive.trip.timestampEnd = activeDrive.trip.timestamp;
      } else {
        activeDrive.trip.timestampEnd = activeDrive.lastMovingGps.timestamp;
      }
    } else {
      activeDrive.trip.timestampEnd = new java.util.Date().getTime();
    }

    // Event detection is stopped with the final end timestamp before sensors and location stop.
    stopEventDetection(activeDrive.trip.timestampEnd);
    stopSensors();
    stopLocationUpdates();
    activeDrive.trip.driveTime = (double)(activeDrive.trip.timestampEnd - activeDrive.trip.timestamp) / 1000;
    activeDrive.trip.distance = activeDrive.distanceMeters;
    // A zero duration leaves averageSpeed at the Trip's initial value instead of dividing by zero.
    // Otherwise, for example, 6000 m over 600 s gives 10 m/s.
    if (0.0 != activeDrive.trip.driveTime) {
      activeDrive.trip.averageSpeed = activeDrive.trip.distance / activeDrive.trip.driveTime;
    }
    boolean validity = false;
    // Manual drives are always valid. Auto drives need at least 30 s and 100 m, so 25 s over 500 m
    // is rejected. Only valid trips are saved and may trigger an upload.
    if (isDriveActive()) {
      validity = true;
    } else {
      validity = activeDrive.trip.driveTime >= 30.0 &&
          activeDrive.trip.distance >= 100.0;
    }
    if (validity) {
      // save trip to the database and flush it
      tripDatabase.saveTrip(activeDrive.trip);
      tripDatabase.flushIfNeeded(true);
      if (ApplicationSettings.sharedInstance.getShouldTriggerUploadOnTripEnd()) {
        uploader.triggerUpload();
      }
    }
    // broadcast trip end event with its validity
    broadcastTripEvent(false, validity);
    // Cleared only after the broadcast, because broadcastTripEvent reads activeDrive.trip.
    activeDrive = null;

    // RELEASE THE WAKELOCK
    wakeLockHolder.release();
    wakeLockHolder = null;
  }

  /**
   * Not synchronized itself; the work is done in the synchronized onSettingsUpdated.
   */
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if (!"gallevo_settings_update".equals(key)) {
      // ignore this key. not what we are looking for
      return;
    }
    onSettingsUpdated();
  }

  private synchronized void onSettingsUpdated() {
    // Only manual drives block the update, because isDriveActive is false for auto-started ones.
    if (isDriveActive()) {
      // ignore. updates are not allowed in the middle of trips.
      return;
    }
    // update activity manager interval.
    if (activityRecognitionIntervalSeconds != ApplicationSettings.sharedInstance
        .getActivityRecognitionUpdateIntervalSeconds()) {
      // Updates are restarted only when the interval changed. The stored value is refreshed
      // afterwards, so the same setting does not restart them again.
      stopActivityUpdates();
      startActivityUpdates();
      activityRecognitionIntervalSeconds = ApplicationSettings.sharedInstance
          .getActivityRecognitionUpdateIntervalSeconds();
    }
  }

  ///////////////////////////////////////////////////////////
  // Broadcasts
  ///////////////////////////////////////////////////////////

  private void broadcastTripEvent(boolean isTripStart, boolean isTripValid) {
    // Requires a non-null activeDrive. The trip goes under TripStart or TripEnd, and only end
    // events carry validity.
    Bundle tripExtras = new Bundle();
    tripExtras.putParcelable(isTripStart ? "TripStart" : "TripEnd", activeDrive.trip);
    if (!isTripStart) {
      tripExtras.putBoolean("IsTripValid", isTripValid);
    }
    localBroadcastManager.sendBroadcast(new Intent("kNotificationTripPoint").putExtras(tripExtras));
  }

  public synchronized void broadcastPowerModeChange(PowerModeSettings powerModeSettings) {
    Intent powerModeIntent = new Intent("kNotificationPowerModeChange").
      putExtra("kKeyNewPoint", powerModeSettings.getPowerMode().getValue());
    localBroadcastManager.sendBroadcast(powerModeIntent);
  }

  /**
   * Points always reach the detector, even between drives, but add distance only while a drive is
   * active. The detector check covers points delivered after stop().
   */
  private synchronized void onGpsPoint(GPS gpsPoint) {
    if (activeDrive != null) {
      activeDrive.addGpsPoint(gpsPoint);
    }

    if (tripDetector != null) {
      tripDetector.onGpsUpdate(gpsPoint);
    }
  }


  final class ActiveDrive {

    private boolean manualStart = false;

    private Trip trip = new Trip();

    // need not be a moving gps point
    private GPS lastGps = null;

    // moving drive distance calculated so far
    private double distanceMeters = 0;

    // a moving gps
    private GPS lastMovingGps = null;

    /**
     * Points with horizontal accuracy above 30 are dropped. A point that fails the speed check
     * does not replace lastGps, so the next distance is measured from the last accepted point.
     * Every accepted pair adds distance, moving or not, and only points at 2 m/s or more become
     * lastMovingGps.
     */
    final void addGpsPoint(GPS p) {
      if (p.horizontalAccuracy > 30) {
        // reject point
        return;
      }
      if (lastGps != null) {
        if (lastGps.estimatedAverageSpeedFrom(p) > 100) {
          // reject. 360kph.
          return;
        }
        distanceMeters += GallevoUtils.haversineDistance(lastGps.latitude, lastGps.longitude,
            p.latitude, p.longitude);
      }
      lastGps = p;
      if (p.rawSpeed >= 2.0) {
        lastMovingGps = p;
      }
    }
  }

  /**
   * True only for a drive started with a tracking id. endDrive uses it to skip backdating and the
   * validity thresholds.
   */
  private boolean isDriveActive() {
    return (null != activeDrive) && activeDrive.manualStart;
  }

  /**
   * Acquires a partial wake lock with no timeout when constructed. If the power service or the
   * lock is unavailable, it holds nothing and release does nothing.
   */
  final class WakeLockHolder {
    PowerManager.WakeLock wakeLock = null;

    WakeLockHolder() {
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      if (null != powerManager) {
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.gallevo.sdk.TripWakeLock");
        if (wakeLock != null) {
          wakeLock.acquire();
        }
      }
    }

    /**
     * Safe to call twice, because the lock is nulled after its first release.
     */
    void release() {
      if (wakeLock != null) {
        wakeLock.release();
        wakeLock = null;
      }
    }
  }

  final class GpsReceiver extends BroadcastReceiver {
    private TripManager tripManager;

    GpsReceiver() {
      tripManager = TripManager.this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // action should be already set to the new gps point notification
      if (!intent.getAction().equals("kNotificationNewGPSPoint")) {
        // shouldn't happen
        return;
      }
      // Intents without a GPS extra are ignored.
      GPS latestGps = intent.getParcelableExtra("kKeyNewPoint");
      if (latestGps != null) {
        tripManager.onGpsPoint(latestGps);
      }
    }
  }
}
