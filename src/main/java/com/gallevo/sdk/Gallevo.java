/*
 * Holds the SDK's process-wide state in static fields and exposes static entry points for setting
 * it up, tearing it down, and marking drives and sessions. setup checks the Android version, then
 * runs setupInternal either on an AsyncTask when called on the main thread or directly on the
 * calling thread. setupInternal validates the configuration and verifies the key, stores identity
 * in SessionInfo, builds the database, uploader and TripManager around one single-thread executor,
 * and starts GallevoService. teardown releases those components in turn and clears the stored
 * preferences and SessionInfo. Every method that changes state synchronizes on the class, and the
 * drive, session and mode calls only log until setup has succeeded.
 */
package com.gallevo.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.gallevo.sdk.constants.GlobalConstants;
import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.SessionInfo;
import com.gallevo.sdk.database.DataPointDatabaseHelper;
import com.gallevo.sdk.database.LameDuckDataStore;
import com.gallevo.sdk.eventdetection.AccidentDetector;
import com.gallevo.sdk.manager.ValidityChecker;
import com.gallevo.sdk.services.GallevoService;
import com.gallevo.sdk.thrift.SdkKey;
import com.gallevo.sdk.uploader.SqsUploader;
import com.gallevo.sdk.uploader.UploadScheduler;
import com.gallevo.sdk.utilities.IndexedValue;
import com.gallevo.sdk.utilities.SensorAvailability;
import com.gallevo.sdk.utilities.ServiceConfig;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Declared abstract and holding only static methods and fields, so it is used through its static
 * methods and never instantiated.
 */
public abstract class Gallevo {


  /**
   * Application context kept from the last successful setup; teardown uses it to stop the service
   * and then sets it to null.
   */
  private static Context appContext;

  /**
   * One-thread scheduler shared by the database helper, upload scheduler, trip manager, stale data
   * stores and the periodic validity check, so all their scheduled work runs on a single thread;
   * teardown ends it with shutdownNow.
   */
  private static ScheduledExecutorService executor = null;

  /**
   * Package-private, so visible to other classes in this package; assigned near the end of a
   * successful setup and cleared in teardown.
   */
  static TripManager tripManager = null;

  /**
   * Storage and upload scheduling for the computed driver id, both created in setupInternal and
   * stopped and cleared in teardown.
   */
  private static DataPointDatabaseHelper database = null;
  private static UploadScheduler uploader = null;

  /**
   * Default shared preferences holding the key, latest user id, configuration JSON and latest
   * session id; assigned during setup and used by the session calls and teardown.
   */
  private static SharedPreferences preferences = null;

  /**
   * Set to true only as the last step of a successful setupInternal and cleared first in teardown;
   * isSDKSetup reads it to gate every public drive, session and mode call.
   */
  private static boolean sdkSetup = false;

  /**
   * setup the gallevo sdk
   * @param context Any valid context.
   * @param configuration GallevoConfiguration to setup the SDK.
   * @param listener GallevoListener to receive callbacks on lifecycle events of a drive. See
     GallevoListener
   * @param callback SetupCallback to receive SDK setup result on completion.
   */
  public static synchronized void setup(final Context context,
                                        final GallevoConfiguration configuration,
                                        final GallevoListener listener,
                                        final SetupCallback callback) {

    // Versions below Ice Cream Sandwich fail at once through the callback, without starting any
    // setup work; a null callback is accepted on every path.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      Log.i("GallevoSDKLog", "Gallevo SDK does not support Android SDK version "
          + android.os.Build.VERSION.SDK_INT
          + ". Only Android versions "
          + android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH +
          " (ICE CREAM SANDWICH / 4.0) "
          + "and above are supported.");
      if (null != callback) {
        callback.onSetup(false);
      }
      return;
    }

    // if setup is being called from the main thread, run it in the background.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      // setup returns at once on this path, and the callback runs later on the main thread from
      // onPostExecute.
      new SetupTask(context, configuration, listener, callback).execute();
    } else {
      // Off the main thread setup runs synchronously, and the callback is invoked on the calling
      // thread before setup returns.
      boolean result = setupInternal(context, configuration, listener);
      if (null != callback) {
        callback.onSetup(result);
      }
    }
  }

  /**
   * Returns true on success and false, after logging, on the first failed check. The checks run in
   * a fixed order: Play services, driver id present, key present, driver id characters, driver id
   * length, operation mode. The driver id is null-checked before isValidInputParameter because
   * that method calls matches on its argument.
   */
  private synchronized static boolean setupInternal(final Context context,
                                                     final GallevoConfiguration configuration,
                                                     final GallevoListener listener) {
    final boolean componentAvailable
        = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    if (!componentAvailable) {
      Log.e("GallevoSDKLog", Gallevo.class.getName()
          + ":Cannot initialize Gallevo library as Google Play services are not available.");
      return false;
    }

    if (null == configuration.getDriverId() || "".equals(configuration.getDriverId())) {
      Log.e("GallevoSDKLog", Gallevo.class.getName()
          + ":Invalid value supplied for driver id. It should be a non-empty non-null"
          + " string which uniquely identifies this driver for this application");
      return false;
    }

    final String gallevoApiKey = configuration.getApplicationKey();
    if (gallevoApiKey == null || "".equals(gallevoApiKey)) {
      Log.e("GallevoSDKLog",
          Gallevo.class.getName()
          + ":Not a valid sdk key, cannot continue."
          + " Ensure that you are using the SDK key from our developer portal and not the "
          + "Analytics API key for SDK setup."
          + " To get your key, please sign up at https://portal.example.");
      return false;
    } else if (!isValidInputParameter(configuration.getDriverId())) {
      Log.e("GallevoSDKLog", Gallevo.class.getName()
          + ":Not a valid driver Id, cannot continue."
          + " Please look at isValidInputParameter(String)"
          + " for list of disallowed characters in userId");
      return false;
    } else if (configuration.getDriverId().length() > 64) {
      Log.e("GallevoSDKLog", Gallevo.class.getName() + ":userId cannot be longer"
          + " than 64 characters.");
      return false;
    }


    // needs to be specified always
    if (null == configuration.getOperationMode()) {
      Log.e("GallevoSDKLog", Gallevo.class.getName() + ":GallevoOperationMode must be "
          + "specified in the GallevoConfiguration.");
      return false;
    }

    // Setup is a no-op when both the driver id and key match what SessionInfo holds; only
    // the listener is replaced, and nothing is re-verified against the server.
    if (configuration.getDriverId().equals(SessionInfo.instance.getUserId())
        && gallevoApiKey.equals(SessionInfo.instance.getApplicationKey())) {
      Log.i("GallevoSDKLog", Gallevo.class.getName() + ":Gallevo is already setup for this"
          + " driver Id.");
      if (tripManager != null) {
        tripManager.setListener(listener);
      }
      return true;
    }

    // Any earlier setup for a different driver or key is torn down here, before the key is
    // verified, so a failure later in this method leaves the SDK not set up at all rather than on
    // the old configuration.
    teardown();

    ServiceConfig sdkKey;
    // authenticateSdk returns an IndexedValue whose value is null on failure; its index is then
    // compared with HTTP 401 only to choose which message to log. On success the whole response is
    // wrapped in a ServiceConfig.
    IndexedValue verificationResponse = GallevoUtils.authenticateSdk(gallevoApiKey);
    if (null == verificationResponse.value) {
      if (HttpURLConnection.HTTP_UNAUTHORIZED == verificationResponse.index) {
        Log.e("GallevoSDKLog", Gallevo.class.getName()
            + ":Not a valid sdk key, cannot continue."
            + " Ensure that you are using the SDK key from our developer portal and not the "
            + "Analytics API key for SDK setup."
            + " To get your key, please sign up at https://portal.example.");
      } else {
        Log.e("GallevoSDKLog", Gallevo.class.getName() + ":Failed to verify gallevo api key.");
      }
      sdkKey = null;
    } else {
      sdkKey = new ServiceConfig(verificationResponse);
    }
    // sdkKey is null only after the failed-verification branch above, which has already logged, so
    // a rejected key produces two log lines.
    if (sdkKey == null) {
      Log.e("GallevoSDKLog",
          Gallevo.class.getName()
          + ":Not a valid sdk key, cannot continue."
          + " Ensure that you are using the SDK key from our developer portal and not the "
          + "Analytics API key for SDK setup."
          + " To get your key, please sign up at https://portal.example.");
      return false;
    }

    // The parsed SdkKey supplies the application id, the upload handle and the credentials used
    // below; a parse failure aborts before anything is stored.
    final SdkKey apiKeyInfo = sdkKey.parseSdkKey();
    if (apiKeyInfo == null) {
      Log.e("GallevoSDKLog", Gallevo.class.getName() + ":Unable to parse SDK key. Please"
          + " contact support@portal.example if issue persists.");
      return false;
    }

    // A missing or empty handle falls back to the application id, which the uploaders below then
    // receive as their handle.
    if (apiKeyInfo.awsHandle == null || "".equals(apiKeyInfo.awsHandle)) {
      apiKeyInfo.awsHandle = apiKeyInfo.applicationId;
    }

    // Accident detection is checked in three steps, and the first one that fails supplies the
    // message: the operation mode must be DRIVER_ANALYTICS, the verified key must enable the
    // accident_detection service, and AccidentDetector must report the device as supported. Any
    // other detection mode skips all three.
    if (GallevoAccidentDetectionMode.ENABLED == configuration.getAccidentDetectionMode()) {
      boolean shouldAbort = false;
      String errorMessage = null;

      if (GallevoOperationMode.DRIVER_ANALYTICS != configuration.getOperationMode()) {
        shouldAbort = true;
        errorMessage = "Aborting SDK setup."
            + " SDK was setup in accidentDetectionMode ENABLED"
            + " without setting operation mode to DRIVER_ANALYTICS";
      } else if (!sdkKey.isServiceEnabled("accident_detection")) {
        shouldAbort = true;
        errorMessage = "Aborting SDK setup."
                       + " SDK was setup in accidentDetectionMode ENABLED"
                       + " without authorization."
                       + " Please visit https://www.portal.example/ to enable accident "
                       + "detection for your application.";
      } else if (!AccidentDetector.isSupported(context)) {
        shouldAbort = true;
        errorMessage = "Aborting SDK setup."
            + " SDK was setup in accidentDetectionMode ENABLED,"
            + " but device hardware does not support accident detection."
            + " Please contact support@portal.example for further details.";
      }
      if (shouldAbort) {
        Log.e("GallevoSDKLog", errorMessage);
        return false;
      }

      final SessionInfo driverPreferences = SessionInfo.instance;
    }

    // Driver ID
    String androidId = Settings.Secure
        .getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    // The computed id, not the caller's driver id, is passed to the database helper and the
    // uploader, and database names are later compared against it; it comes back null only when
    // SHA1 is unavailable.
    String computedDriverId = computeDriverId(
        apiKeyInfo.applicationId,
        configuration.getDriverId(),
        androidId);
    if (computedDriverId == null || "".equals(computedDriverId)) {
      Log.e("GallevoSDKLog", "Aborting SDK setup."
          + " Driver Id could not be computed for " + configuration.getDriverId());
      return false;
    }

    // SessionInfo is written only after every check has passed, and nothing below returns false,
    // so the already-setup test at the top of a later call matches only a fully completed setup.
    SessionInfo.instance.setApplicationKey(gallevoApiKey);
    SessionInfo.instance.setUserId(configuration.getDriverId());
    SessionInfo.instance.setAccountId(apiKeyInfo.applicationId);
    SessionInfo.instance.setDeviceId(androidId);
    SessionInfo.instance.setSettings(sdkKey);

    // The application's context, so that an activity passed in is not held after it is gone.
    appContext = context.getApplicationContext();

    // A single credentials object is shared by the current uploader and by every stale-data
    // uploader created below.
    BasicAWSCredentials credentials = new BasicAWSCredentials(apiKeyInfo.awsAccessKey,
        apiKeyInfo.awsSecretKey);
    executor = new ScheduledThreadPoolExecutor(1);

    // The database is created before the uploader because UploadScheduler takes it as an argument.
    database = new DataPointDatabaseHelper(appContext, executor, computedDriverId);
    uploader = new UploadScheduler(appContext, new SqsUploader(apiKeyInfo.applicationId,
        computedDriverId, apiKeyInfo.awsHandle, credentials), executor, computedDriverId, database);

    // The Driver record is built from the values just stored in SessionInfo, plus a timestamp in
    // milliseconds since the epoch, and is saved through the database.
    Driver driver = new Driver();
    driver.applicationId = SessionInfo.instance.getAccountId();
    driver.installationId = SessionInfo.instance.getDeviceId();
    driver.timestamp = new Date().getTime();
    driver.userId = SessionInfo.instance.getUserId();

    GallevoDriverAttributes driverAttributes = configuration.getDriverAttributes();
    // Driver attributes are optional; when they are absent, groupId and attributes stay unset,
    // while the device's sensor info is recorded either way.
    if (null != driverAttributes) {
      driver.groupId = driverAttributes.getAttribute("Group");
      driver.attributes = driverAttributes.toJson();
    }

    driver.deviceInfo = SensorAvailability.collect(context).toJson();

    database.saveDriver(driver);

    // ValidityChecker runs once with no delay and then again on the shared executor, waiting the
    // configured kill-switch period in seconds after each run finishes.
    executor.scheduleWithFixedDelay(
        new ValidityChecker(gallevoApiKey),
        0,
        ApplicationSettings.sharedInstance.getKillSwitchCheckPeriodSeconds(),
        TimeUnit.SECONDS);

    tripManager = new TripManager(appContext, configuration.getOperationMode(),
        configuration.getGallevoDriveDetectionMode(),
        database, uploader, executor, listener);

    // Preferences come from the passed context rather than appContext; they record the key, the
    // driver id and the whole configuration serialized by Gson, written asynchronously with apply.
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
    final SharedPreferences.Editor editor = preferences.edit();
    editor.putString("gallevo_application_key", configuration.getApplicationKey());
    editor.putString("gallevo_latest_userid", configuration.getDriverId());

    Gson gson = new Gson();
    String configurationJson = gson.toJson(configuration);
    editor.putString("gallevo_configuration", configurationJson);
    editor.apply();

    /**
     * Databases that belong to another driver Id are handed to a stale drive uploader
     * together with an upload config for that driver Id.
     */
    for (String databaseName: context.databaseList()) {
      String staleDriverId = DataPointDatabaseHelper.stripPrefix(databaseName);
      if (!"".equals(staleDriverId) && !computedDriverId.equals(staleDriverId)) {
        new LameDuckDataStore(appContext,
            new SqsUploader(apiKeyInfo.applicationId, staleDriverId, apiKeyInfo.awsHandle,
                credentials),
            executor,
            staleDriverId
          );
      }
    }

    // Only this line sets sdkSetup to true; every earlier return leaves it false.
    sdkSetup = true;
    context.startService(new Intent(context, GallevoService.class));
    Log.i("GallevoSDKLog", "Gallevo is setup.");
    return true;
  }

  /**
   * Teardown Gallevo services.
   */
  public synchronized static void teardown() {
    // Does nothing when the SDK is not set up, which is also the case on the first setup call, so
    // setupInternal can call it unconditionally.
    if (!isSDKSetup()) {
      return;
    }

    // Components are released in this order: service, uploader, trip manager, the database (its
    // scheduled tasks are cancelled before it is closed), and finally the executor they all share,
    // whose shutdownNow also interrupts running tasks.
    sdkSetup = false;
    appContext.stopService(new Intent(appContext, GallevoService.class));
    uploader.stop();
    uploader = null;
    tripManager.stop();
    tripManager = null;
    database.cancelScheduledTasks();
    database.closeDatabase();
    database = null;
    executor.shutdownNow();
    executor = null;

    // Writing null for a key removes it from the preferences, and this includes the session id
    // written by startSession.
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("gallevo_application_key", null);
    editor.putString("gallevo_latest_userid", null);
    editor.putString("gallevo_configuration", null);
    editor.putString("gallevo_latest_session_id", null);
    editor.apply();
    preferences = null;

    // Once the user id and key are reset, the next setup cannot take the already-setup shortcut
    // and runs in full.
    SessionInfo.instance.setUserId(null);
    SessionInfo.instance.setApplicationKey(null);
    SessionInfo.instance.setAccountId(null);
    SessionInfo.instance.setDeviceId(null);
    SessionInfo.instance.setUserName(null);
    SessionInfo.instance.setTrackingId(null);
    SessionInfo.instance.setSettings(null);

    appContext = null;
    Log.i("GallevoSDKLog", "Gallevo is torn down.");
  }

  /**
   * Changes the drive detection mode
   * @param driveDetectionMode the new drive detection mode
   */
  public synchronized static void setGallevoDriveDetectionMode(
      GallevoDriveDetectionMode driveDetectionMode) {
    if (!isSDKSetup()) {
      Log.e("GallevoSDKLog", Gallevo.class.getName()
          + ": Cannot call setGallevoDriveDetectionMode before setup.");
      return;
    }
    // The mode is passed straight to the trip manager without any further validation here.
    tripManager.setDriveDetectionMode(driveDetectionMode);
  }

  /**
   * startDrive initiates a drive, with the given trackingId.
   * A drive already tracked under a different trackingId is stopped first.
   * @param trackingId unique user defined id for this drive;
   */
  public synchronized static void startDrive(String trackingId) {
    // Validation order: setup, null or empty, length over 64, disallowed characters; each failure
    // logs and returns without touching state. For example, "trip 7" fails the character check
    // because of the space.
    if (!isSDKSetup()) {
      Log.e("GallevoSDKLog",  Gallevo.class.getName() + ": Cannot call startDrive before setup.");
      return;
    } else if (null == trackingId || "".equals(trackingId)) {
      Log.e("GallevoSDKLog", Gallevo.class.getName()
          + ":Tried to track a drive with a null or empty trackingId");
      return;
    } else if (trackingId.length() > 64) {
      Log.e("GallevoSDKLog", Gallevo.class.getName() + ":trackingId"
          + " cannot be longer than 64 characters.");
      return;
    } else if (!isValidInputParameter(trackingId)) {
      Log.e("GallevoSDKLog", Gallevo.class.getName()
          + ":Not a valid trackingId, cannot continue."
          + " Please look at isValidInputParameter(String)"
          + " for list of disallowed characters in trackingId");
      return;
    }

    // If another drive is being tracked, it is stopped through stopDrive(String), which calls
    // resumeTracking and clears the stored id, before the new id is stored. Passing the id that is
    // already tracked skips the stop and just sets it again on SessionInfo and the trip manager.
    if (tripManager != null) {
      String trackingIdInPreference = SessionInfo.instance.getTrackingId();
      if (trackingIdInPreference != null && !trackingIdInPreference.equals(trackingId)) {
        stopDrive(trackingIdInPreference);
      }

      SessionInfo.instance.setTrackingId(trackingId);
      tripManager.setTrackingId(trackingId);
    }
  }

  /**
   * stopDrive stops the active drive.
   */
  public synchronized static void stopDrive() {
    if (!isSDKSetup()) {
      Log.e("GallevoSDKDebug", Gallevo.class.getName() + ": Cannot call stopDrive before setup.");
      return;
    }
    if (tripManager != null) {
      // Reads the tracked id and delegates, so the match check in stopDrive(String) always
      // succeeds; when no drive is tracked this does nothing.
      String trackingId = SessionInfo.instance.getTrackingId();
      if (trackingId != null && !"".equals(trackingId)) {
        stopDrive(trackingId);
      }
    }
  }

  /**
   * stopDrive stops the drive associated with the given trackingId.
   * If the trackingId is not currently associated with any current
   * drive, this is a noop.
   * @param trackingId unique user defined id for this drive;
   */
  public synchronized static void stopDrive(String trackingId) {
    if (!isSDKSetup()) {
      Log.e("GallevoSDKDebug", Gallevo.class.getName()
          + ": Cannot call stopDrive before setup.");
      return;
    } else if (null == trackingId || "".equals(trackingId)) {
      Log.e("GallevoSDKLog", Gallevo.class.getName()
          + ": Nil or empty params sent to stopDrive(String).");
      return;
    }
    if (tripManager != null) {
      String trackingIdInPreference = SessionInfo.instance.getTrackingId();
      // Only the id given to startDrive ends the drive: the trip manager resumes tracking and the
      // stored id is cleared, so a second stop with the same id logs the mismatch message.
      if (trackingId.equals(trackingIdInPreference)) {
        tripManager.resumeTracking();
        SessionInfo.instance.setTrackingId(null);
      } else {
        Log.e("GallevoSDKLog", "Tracking Id sent to stopDrive "
            + "does not match the trackingId sent to startDrive. This is a no-op.");
      }
    }
  }

  /**
   * start a session with the given sessionId.
   * @param sessionId unique user defined id for this session;
   */
  public synchronized static void startSession(String sessionId) {
    if (!isSDKSetup()) {
      Log.e("GallevoSDKLog", Gallevo.class.getName()
          + ": Cannot call startSession before setup.");
      return;
    } else if (null == sessionId || "".equals(sessionId)) {
      Log.e("GallevoSDKLog", Gallevo.class.getName()
          + ":Tried to start a session with a null or empty sessionId");
      return;
    } else if (sessionId.length() > 64) {
      Log.e("GallevoSDKLog", Gallevo.class.getName()
          + ":sessionId cannot be longer than 64 characters.");
      return;
    } else if (!isValidInputParameter(sessionId)) {
      Log.e("GallevoSDKLog", Gallevo.class.getName()
          + ":Not a valid sessionId, cannot continue."
          + " Please look at isValidInputParameter(String)"
          + " for list of disallowed characters in sessionId");
      return;
    }

    // The session id is kept both in SessionInfo and in shared preferences, and stopSession
    // and teardown clear both.
    if (tripManager != null) {
      // Nothing is stored when tripManager is null, and a new session id simply replaces the
      // previous one.
      SessionInfo.instance.setUserName(sessionId);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("gallevo_latest_session_id", sessionId);
      editor.apply();
    }
  }

  /**
   * stop the current session.
   */
  public synchronized static void stopSession() {
    if (!isSDKSetup()) {
      Log.e("GallevoSDKDebug", Gallevo.class.getName()
          + ": Cannot call stopSession before setup.");
      return;
    }
    if (tripManager != null) {
      SessionInfo.instance.setUserName(null);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("gallevo_latest_session_id", null);
      editor.apply();
    }
  }

  /**
   * Returns true if input String doesn't contain
   * any of the disallowed characters (+ ? space \ & / ; #).
   * @param input is the id String to check
   * @return true if input string is valid
   */
  public static boolean isValidInputParameter(String input) {
    // The pattern matches any string containing at least one of the listed characters, so the
    // result is true only for strings free of them: "abc_1" passes, "a/b" fails. An empty string
    // passes; the callers in this class reject null or empty input before calling.
    return !input.matches(".*[+? \\\\&/;#]+.*");
  }

  /**
   * @hide
   */
  public static boolean isSDKSetup() {
    // Plain read of the flag; a successful setupInternal and teardown are its only writers.
    return Gallevo.sdkSetup;
  }

  /**
   * Computes driver id from accountId, userid & android id. Uses SHA-1 to create a
   * hash which can't be reversed but hashes for the same input are same.
   * @param accountId takes the account id you got from Gallevo
   * @param userid takes the userid you provided to Gallevo
   * @param androidID takes the androidID the phone generates
   * @return the driverId we use internally to uniquely identify a user in a compact 12 character string
   */
  private static String computeDriverId(String accountId, String userid, String androidID) {
    MessageDigest digest;
    try {
      // The three inputs are fed to the digest in order with no separator, so the hash depends on
      // their concatenation; getBytes uses the platform default charset.
      digest = MessageDigest.getInstance("SHA1");

      digest.update(accountId.getBytes());
      digest.update(userid.getBytes());
      digest.update(androidID.getBytes());
      byte[] hash = digest.digest();

      /**
       * URL-safe base64 of the first 9 bytes of the hash, without line wrapping;
       * any '=' padding is replaced with '-'.
       */
      return Base64.encodeToString(hash,
          0, GlobalConstants.kDriverIdDigestLength,
          Base64.URL_SAFE | Base64.NO_WRAP)
          .replaceAll("=", "-");
    } catch (NoSuchAlgorithmException e) {
      // A missing SHA1 algorithm yields null, which setupInternal treats as a failure to compute
      // the driver id.
      return null;
    }
  }

  /**
   * Get the Gallevo SDK build version.
   * @return build version
   */
  public static String getBuildVersion() {
    // A constant string that does not depend on setup.
    return "android-1.1.1";
  }

  /**
   * Runs setupInternal off the main thread for setup and hands the result back on the main thread.
   * It keeps the caller's context, which setupInternal uses for preferences, the Android id,
   * databaseList and startService.
   */
  static final class SetupTask extends AsyncTask<Object, Void, Boolean> {
    private Context context;
    private GallevoConfiguration configuration;
    private GallevoListener listener;
    private SetupCallback callback;

    public SetupTask(Context context, GallevoConfiguration configuration,
        GallevoListener listener, SetupCallback callback) {
      this.context = context;
      this.configuration = configuration;
      this.listener = listener;
      this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(Object[] params) {
      // The parameters array is not used; everything comes from the fields set in the constructor.
      // Because setupInternal synchronizes on the class, it waits for any setup, teardown or drive
      // call already in progress.
      return setupInternal(this.context, this.configuration, this.listener);
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      if (null != this.callback) {
        // result is the Boolean returned by doInBackground, unboxed for onSetup.
        this.callback.onSetup(result);
      }
    }
  }

  /**
   * Receives the setup result: false for unsupported Android versions or any failed check, and
   * true when setup completed or the same driver and key were already set up.
   */
  public interface SetupCallback {
    void onSetup(boolean result);
  }
}
