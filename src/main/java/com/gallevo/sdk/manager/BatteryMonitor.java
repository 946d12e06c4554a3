/*
 * Periodically samples the battery charge level and stores it as a timestamped record in the
 * data-point database. start schedules a repeating task on the shared executor; stop cancels it.
 * Each run reads the last sticky battery-change broadcast by registering a null receiver, so
 * nothing stays registered and there is nothing to unregister.
 */
package com.gallevo.sdk.manager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gallevo.sdk.GallevoUtils;
import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.data.Battery;
import com.gallevo.sdk.database.DataPointDatabaseHelper;

import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Logs battery
 */
public final class BatteryMonitor {
    private Context context;
    private DataPointDatabaseHelper database;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> batteryPoll;

    public BatteryMonitor(Context context, DataPointDatabaseHelper database,
                          ScheduledExecutorService executor) {
        this.context = context;
        this.database = database;
        this.executor = executor;
    }

    public final void start() {
        // With a fixed delay, the configured interval is counted from the end of one run to the
        // start of the next, and the initial delay of 0 takes the first sample at once.
        this.batteryPoll = executor.scheduleWithFixedDelay(
                new Runnable() {
                    @Override
                    public void run() {
                        // Read the sticky battery status
                        final Intent batteryStatus = context.registerReceiver(null,
                                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                        if (Intent.ACTION_BATTERY_CHANGED.equals(batteryStatus.getAction())) {
                            // The body returns after its first pass, so each run saves at most one
                            // record, and only when the percent is not -1.
                            while (-1 != GallevoUtils.getBatteryPercent(batteryStatus)) {

                                final Battery battery = new Battery();
                                battery.timestamp = new Date().getTime();
                                battery.batteryLevel = GallevoUtils.getBatteryPercent(batteryStatus);

                                database.saveBattery(battery);
                                return;
                            }
                        }
                    }
                }, 0L, ApplicationSettings.sharedInstance.getBatteryUpdateIntervalSeconds(),
                TimeUnit.SECONDS);
    }

    public final void stop() {
        // Stop polling
        if (batteryPoll.isDone()) {
            return;
        }
        // Cancelling with false lets a run already saving finish, while later runs never start.
        batteryPoll.cancel(false);
        batteryPoll = null;
    }
}
