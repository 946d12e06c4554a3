/*
 * Runs uploads of stored data points on an executor, on a fixed-delay schedule and on demand. Each
 * run walks the upload types in order and sends points newer than each type's watermark through
 * the SqsUploader. After each accepted upload it advances the watermark in the client snapshot.
 * The run ends by uploading and saving the snapshot itself.
 */
package com.gallevo.sdk.uploader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.database.DataPointDatabaseHelper;
import com.gallevo.sdk.utilities.DataPointTypes;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class UploadScheduler {

  private Context context;
  private SqsUploader sqsUploader;
  private ScheduledExecutorService executor;
  private ScheduledFuture<?> scheduledTask;
  private DataPointDatabaseHelper database;
  private String driverId;

  public UploadScheduler(Context context, SqsUploader sqsUploader,
      ScheduledExecutorService executor, String driverId,
      DataPointDatabaseHelper database) {
    this.context = context;
    this.sqsUploader = sqsUploader;
    this.executor = executor;
    this.driverId = driverId;
    this.database = database;

    long delay = 60;
    // The first run comes after 60 seconds; each later run starts the configured interval after
    // the previous one ends.
    scheduledTask = this.executor.scheduleWithFixedDelay(new UploadTask(), delay,
        ApplicationSettings.sharedInstance.getUploadIntervalSeconds(),
        TimeUnit.SECONDS);
  }

  public final void triggerUpload() {
    if (null != executor && !executor.isShutdown()) {
      // This extra run is separate from the periodic task, so stop does not cancel it.
      executor.schedule(new UploadTask(), 0, TimeUnit.SECONDS);
    }
  }

  public final void stop() {
    if (null != scheduledTask) {
      // Passing false lets a run in progress finish; only future periodic runs are dropped.
      scheduledTask.cancel(false);
      scheduledTask = null;
    }
  }

  /**
   * The class-level lock lets only one pass run at a time, even across instances or when a
   * triggered run overlaps a periodic one.
   */
  private static synchronized void uploadAll(Context context, DataPointDatabaseHelper database,
      SqsUploader sqsUploader, String driverId) {
    ClientSnapshot snapshot = database.getClientSnapshot();
    int maxRetries = 3;
    int retries = 0;
    final int MAX_POINTS = 10000;

    for (final Class<? extends DataPoint> type : DataPointTypes.getUploadTypes()) {

      // stop before uploading if the network is not available
      boolean canUpload = false;
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context
          .CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      if (activeNetwork != null && activeNetwork.isConnected()) {
        if (ApplicationSettings.sharedInstance.isUploadOnlyOnWifi()) {
          WifiManager wifiManager =
              (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

          if (wifiManager.isWifiEnabled()
              && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            canUpload = true;
          }
        } else {
          canUpload = true;
        }
      }
      // Thread.interrupted also clears the flag. Lost connectivity ends the whole pass, not just
      // this type, but the snapshot is still uploaded below.
      if (!canUpload || Thread.interrupted()) {
        break;
      }

      Long timestamp;
      // The end time is fixed when each type's loop starts, so points stored later wait for the
      // next pass.
      long startTimestamp, endTimestamp = new Date().getTime();
      List<? extends DataPoint> points;

      // Each turn reads up to 10000 points after the watermark. The loop ends when none remain or
      // after three failed uploads, a count shared by all types in this pass.
      while (retries < maxRetries) {
        startTimestamp = snapshot.getUploadWatermark(type) + 1;
        points = database.queryPoints(
            type, startTimestamp, endTimestamp, MAX_POINTS);
        if (!points.isEmpty()) {
          snapshot.setMaxSavedTimestamp(type, points.get(points.size() - 1).timestamp);
          timestamp = sqsUploader.upload(points);
          if (timestamp <= 0) {
            retries += 1;
          } else {
            // The watermark moves to the last point actually sent, so after a partial upload the
            // next pass resends only the rest.
            snapshot.setUploadWatermark(type, timestamp);
            snapshot.timestamp = new Date().getTime();
            database.saveClientSnapshot(snapshot);
            database.flushIfNeeded(true);
          }
        } else {
          break;
        }
      }

      if (retries >= maxRetries) {
        break;
      }
    }

    snapshot.timestamp = new Date().getTime();
    sqsUploader.upload(Arrays.asList(snapshot));
    database.saveClientSnapshot(snapshot);
    database.flushIfNeeded(true);
  }

  final class UploadTask implements Runnable {
    @Override
    public final void run() {
      UploadScheduler.uploadAll(UploadScheduler.this.context, UploadScheduler.this.database,
          UploadScheduler.this.sqsUploader, UploadScheduler.this.driverId);
    }
  }

}
