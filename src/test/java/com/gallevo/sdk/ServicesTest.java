/*
 * Tests the SDK's service-level pieces. GallevoService must start setup only from a stored
 * configuration, and the key checker must leave a running SDK alone when its server is
 * unreachable. WakeUpReceiver must start the service only when it is absent, and a settings update
 * must rebuild activity recognition only when its interval changed. A stop must cancel pending
 * connection retries. Some tests install their own ApplicationSettings, so tearDown restores a
 * fresh one as well as tearing Gallevo down.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.manager.LocationManager;
import com.gallevo.sdk.manager.LocationUpdateManager;
import com.gallevo.sdk.manager.UserActivityManager;
import com.gallevo.sdk.manager.ValidityChecker;
import com.gallevo.sdk.receiver.WakeUpReceiver;
import com.gallevo.sdk.services.GallevoService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.ScheduledThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
  private final Application context = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() {
    Gallevo.teardown();
    ApplicationSettings.setSharedInstance(new ApplicationSettings());
  }

  /**
   * True when any GallevoSDKLog entry contains the text.
   */
  private static boolean logged(String text) {
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GallevoSDKLog")) {
      if (item.msg.contains(text)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void gallevoServiceSetsUpFromTheStoredConfigurationOnly() throws Exception {
    // With no stored configuration, the service starts without logging anything.
    Robolectric.buildService(GallevoService.class).create().startCommand(0, 1);
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(ShadowLog.getLogsForTag("GallevoSDKLog").isEmpty());

    // Stores a configuration as Gson JSON under the key the service reads it from.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
        "gallevo_configuration", new Gson().toJson(new GallevoConfiguration("key", "driver1")))
        .commit();
    Robolectric.buildService(GallevoService.class).create().startCommand(0, 2);
    // Polls for up to 30 s for the failed key check, idling the main looper each round.
    for (int i = 0; i < 600 && !logged("Failed to verify gallevo api key"); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(logged("Failed to verify gallevo api key"));
    assertFalse(Gallevo.isSDKSetup());
  }

  @Test
  public void killSwitchLeavesTheSdkSetUpWhenTheKeyServerCannotBeReached() throws Exception {
    SdkHarness sdk = new SdkHarness();
    // Runs the key check directly; with no key server reachable, the SDK is expected to stay set
    // up.
    new ValidityChecker("key").run();
    sdk.idle();
    assertTrue(Gallevo.isSDKSetup());
  }

  @Test
  public void wakeUpReceiverStartsGallevoServiceOnlyWhenItIsNotRunning() {
    new WakeUpReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
    // getNextStartedService takes the intent off the queue, so the later null means the second
    // receive started nothing.
    Intent started = shadowOf(context).getNextStartedService();
    assertEquals(GallevoService.class.getName(), started.getComponent().getClassName());

    // Reports GallevoService as running to the shadow ActivityManager.
    ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
    running.service = new ComponentName(context, GallevoService.class);
    shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
        .setServices(Collections.singletonList(running));
    new WakeUpReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNull(shadowOf(context).getNextStartedService());
  }

  /**
   * Reads a private field by reflection; type is the class that declares it.
   */
  private static Object field(Object owner, Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  @Test
  public void settingsUpdateRestartsActivityUpdatesWhenTheIntervalChanged() throws Exception {
    SdkHarness sdk = new SdkHarness();
    UserActivityManager activityManager = (UserActivityManager) field(
        Gallevo.tripManager, TripManager.class, "activityRecognitionManager");
    // The client is compared by identity below: the same object means activity updates were left
    // alone, and a new one means they were restarted.
    Object client = field(activityManager, UserActivityManager.class, "client");

    // Writing a new value under gallevo_settings_update is the trigger; the value goes from 1 to 2
    // so that each commit is a change.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putLong("gallevo_settings_update", 1).commit();
    sdk.idle();
    assertSame(client, field(activityManager, UserActivityManager.class, "client"));

    // An interval of 30 s differs from the default settings' interval, since the first trigger
    // kept the client and this one must rebuild it.
    ApplicationSettings.setSharedInstance(new ApplicationSettings() {
      @Override
      public int getActivityRecognitionUpdateIntervalSeconds() {
        return 30;
      }
    });
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putLong("gallevo_settings_update", 2).commit();
    sdk.idle();
    assertNotSame(client, field(activityManager, UserActivityManager.class, "client"));
  }

  @Test
  public void aStopDropsTheRetryOfAFailedConnection() throws Exception {
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    // A failed connection followed by disconnect; the test expects the retry it leaves not to
    // register a GPS listener.
    LocationUpdateManager updates =
        new LocationUpdateManager(context, executor, null, new LocationRequest());
    updates.onConnectionFailed(new ConnectionResult(8));
    updates.disconnect();
    final int[] starts = {0};
    // Counts handleStart calls, so a retry that restarted the manager would show up.
    LocationManager manager = new LocationManager(context, executor) {
      @Override
      public void handleStart() {
        starts[0]++;
      }

      @Override
      public void handleStop() {
      }
    };
    manager.onConnectionFailed(new ConnectionResult(8));
    manager.stop();

    // As the retries' minute passes.
    for (Runnable retry : executor.getQueue()) {
      retry.run();
    }
    shadowOf(Looper.getMainLooper()).idle();
    // Stops the executor so nothing left in its queue runs later.
    executor.shutdownNow();
    assertEquals(0, shadowOf((android.location.LocationManager) context
        .getSystemService(Context.LOCATION_SERVICE))
        .getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).size());
    assertEquals(0, starts[0]);
  }
}
