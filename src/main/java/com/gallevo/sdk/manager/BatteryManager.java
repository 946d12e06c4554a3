/*
 * Samples the battery level on a shared scheduled executor and saves each valid reading with the
 * current time to the data store. startBatteryUpdates schedules receiveBatteryUpdate at once and
 * then after each fixed delay from settings. stopBatteryUpdates cancels that task and dereferences
 * it, so it must follow a start.
 */
package com.gallevo.sdk.manager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.data.Battery;
import com.gallevo.sdk.database.CentralDataStore;
import com.gallevo.sdk.utilities.BatteryUtility;

import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BatteryManager {

  private Context context;
  private ScheduledExecutorService executorService;
  private ScheduledFuture<?> batteryTask;
  private CentralDataStore dataStore;

  public BatteryManager(Context context, CentralDataStore datastore,
      ScheduledExecutorService executorService) {
    this.context = context;
    this.dataStore = datastore;
    this.executorService = executorService;
  }

  public void startBatteryUpdates() {
    // With a fixed delay, the next run is timed from the end of the previous one, so slow reads do
    // not pile up.
    batteryTask = executorService.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        receiveBatteryUpdate();
      }
    }, 0, ApplicationSettings.sharedInstance.getBatteryUpdateIntervalSeconds(),
        TimeUnit.SECONDS);

    Log.d("GallevoSDKDebug", "Started battery updates");
  }

  public void stopBatteryUpdates() {
    if (batteryTask.isDone()) {
      return;
    }
    // Passing false lets a read that is already running finish instead of interrupting it.
    batteryTask.cancel(false);
    batteryTask = null;
    Log.d("GallevoSDKDebug", "Stopped battery updates");
  }

  private void receiveBatteryUpdate() {
    // Registering a null receiver only returns the current sticky battery intent; nothing stays
    // registered that would need unregistering.
    Intent intent = context.registerReceiver(null,
        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    if (Intent.ACTION_BATTERY_CHANGED != intent.getAction()) {
      return;
    }

    // A level of -1 marks an intent without usable data, and such readings are not saved.
    if (-1 == BatteryUtility.computeBatteryLevel(intent)) {
      Log.d("GallevoSDKDebug", "No valid data in battery changed intent");
      return;
    }

    Battery battery = new Battery();
    battery.timestamp = new Date().getTime();
    battery.batteryLevel = BatteryUtility.computeBatteryLevel(intent);

    dataStore.saveBatteryPoint(battery);
  }
}
