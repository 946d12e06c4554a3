package com.gallevo.sdk.database;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.uploader.SqsUploader;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps a retired driver's database alive until every server data point class has been uploaded,
 * then closes and deletes it.
 */
public class LameDuckDataStore {
  private CentralDataStore dataStore;
  private String driverId;
  private Context context;
  private ScheduledFuture<?> watermarksMonitorHandle;

  public LameDuckDataStore(Context context, SqsUploader uploader,
      ScheduledExecutorService executor, String driverId) {
    this.context = context;
    // A CentralDataStore which takes care of uploading data to Gallevo
    dataStore = new CentralDataStore(context, uploader, executor, driverId);
    this.driverId = driverId;
    Log.d("GallevoSDKDebug", "Started lameduck datastore for " + driverId);

    // Set up a regular handler which will run periodically
    // to see if we can delete this LameDuckStore.
    watermarksMonitorHandle = executor
        .scheduleWithFixedDelay(new WatermarksMonitor(), 10, 30, TimeUnit.SECONDS);
  }

  private void stopWatermarksMonitor() {
    // Passing true interrupts the monitor if it is mid-run; it is called from inside run, after
    // the database is already deleted.
    watermarksMonitorHandle.cancel(true);
  }

  // Runs periodically and stops itself when it can shutdown this lameduck DataStore.
  private class WatermarksMonitor implements Runnable {
    @Override
    public void run() {
      // Grab the latest client snapshot
      ClientSnapshot latestSnapshot = dataStore.getLatestClientSnapshot();
      // Only points up to now are checked, so points stamped in the future do not block deletion.
      long currentTime = new Date().getTime();

      boolean allUploaded = true;
      // See if we have any data points pending to be uploaded
      for (Class dataClass : CentralDataStore.getServerDataPointClassList()) {
        // Grab atleast one data point
        ArrayList<? extends DataPoint> dataPoints = dataStore.getDataPoints(dataClass,
            latestSnapshot.getUploadWatermark(dataClass) + 1, currentTime, 1);
        if (!dataPoints.isEmpty()) {
          allUploaded = false;
          break;
        }
      }

      if (allUploaded) {
        // Background tasks are cancelled and the store closed before deleting, so nothing writes
        // to the file once it is gone.
        dataStore.cancelBackgroundTasks();
        String dbPath = dataStore.getDB().getPath();
        dataStore.close();
        // Delete this datastore
        Log.d("GallevoSDKDebug", "Deleting DB: " + dbPath);
        // The file is deleted by the name derived from driverId, not by the path logged above.
        boolean deleted = context.deleteDatabase(CentralDataStore
            .getDatabaseNameFromDriverId(driverId));
        if (!deleted) {
          // Lets keep report any errors so they can be fixed.
          Crashlytics.logException(new RuntimeException("Could not delete lame-duck DB: " +
              dbPath + " driverId: " + driverId));
        }
        // Stop this monitor itself
        stopWatermarksMonitor();
      }
    }
  }

}
