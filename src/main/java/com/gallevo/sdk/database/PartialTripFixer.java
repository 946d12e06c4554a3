package com.gallevo.sdk.database;

import android.util.Log;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.utilities.DistanceCalculator;
import com.gallevo.sdk.utilities.FileLog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Turns the newest partial trip older than cutoffTimestamp into a full trip when no later trip
 * exists, then clears partial trips up to the cutoff.
 */
public class PartialTripFixer implements Runnable {
  CentralDataStore dataStore;
  long cutoffTimestamp;

  public PartialTripFixer(CentralDataStore datastore, long cutoffTimestamp) {
    this.dataStore = datastore;
    this.cutoffTimestamp = cutoffTimestamp;
  }

  @Override
  public void run() {
    Log.d("GallevoSDKDebug", "Running PartialTripFixer");
    // A limit of -1 fetches every partial trip in range; the last one in the list is taken as the
    // newest.
    List<PartialTrip> partialTripList = dataStore.getPartialTripPoints(0, cutoffTimestamp, -1);
    // If partialTrip is not present or its newer than
    // cutoffTimestamp, we don't need to run this.
    if (partialTripList.isEmpty()) {
      Log.d("GallevoSDKDebug", "No Partial trips");
      return;
    }
    PartialTrip partialTrip = partialTripList.get(partialTripList.size() - 1);

    // Any trip from the partial trip's start up to the cutoff means the trip was already closed
    // normally.
    List<Trip> tripList = dataStore.getTripPoints(partialTrip.timestamp, cutoffTimestamp, 1);
    // If we find one or more trips, means partial trips
    // are old.. We will skip running the partial trip fixer and
    // just delete these partial trips fixes.
    if (!tripList.isEmpty()) {
      Log.d("GallevoSDKDebug", "Partial trips are old. Ignoring them");
      deleteOldPartialTrips();
      return;
    }

    Trip trip = new Trip(partialTrip);
    // A non-empty trackingId marks a manual trip, which skips the speed and size filters below.
    boolean isManualTrip = null != trip.trackingId && !"".equals(trip.trackingId);


    ArrayList<GPS> gpsPoints = dataStore.getGPSPoints(partialTrip.timestamp, cutoffTimestamp, -1);
    GPS lastGPSPointToUse = null;
    // For real trips, last GPS point with speed exceeding threshold is what
    // we want, but for manual trips, last GPS point should be used regardless
    // of speed.
    if (!isManualTrip) {
      // Find last valid GPS point to use
      for (int i = gpsPoints.size() - 1 ; i >= 0 ; i--) {
        // Walks backwards so trailing slow points are dropped; a real trip ends at the last point
        // moving at 2.0 or more.
        if (gpsPoints.get(i).rawSpeed >= 2.0) {
          lastGPSPointToUse = gpsPoints.get(i);
          break;
        }
      }
    } else {
      if (!gpsPoints.isEmpty()) {
        lastGPSPointToUse = gpsPoints.get(gpsPoints.size() - 1);
      }
    }

    if (null == lastGPSPointToUse) {
      Log.d("GallevoSDKDebug", "no valid GPS points to fix partial trip.");
      deleteOldPartialTrips();
      return;
    }

    trip.timestampEnd = lastGPSPointToUse.timestamp;
    // Distance covers every GPS point fetched, including slow ones after timestampEnd.
    trip.distance = DistanceCalculator.computeDistanceInMeters(gpsPoints);
    // Milliseconds to seconds, e.g. a 90000 ms span gives driveTime 90.0.
    trip.driveTime = (double) (trip.timestampEnd - trip.timestamp) / 1000;
    // A zero drive time leaves averageSpeed unset instead of dividing by zero.
    if (trip.driveTime != 0) {
      trip.averageSpeed = trip.distance / trip.driveTime;
    }

    // Non-manual trips need at least 100 distance and 30 seconds; shorter ones are dropped, yet
    // partial trips are still deleted.
    if (!isManualTrip && !(trip.distance >= 100 && trip.driveTime >= 30)) {
      Log.d("GallevoSDKDebug", "PartialTrip fixed was not valid");
    } else {
      // Valid Partial Trip...
      // Save it into the normal trip list
      // Flushing DB will push this trip to the server
      // So lets be sure to save it to DB only when
      // it fits the filters the server has for real trips.
      DateFormat df = DateFormat.getTimeInstance();

      FileLog.getInstance().write("Fixed Partial Trip saved from " +
          df.format(new Date(trip.timestamp)) + " to " +
          df.format(new Date(trip.timestampEnd)) + " d=" + Double.valueOf(trip.distance).toString());
      dataStore.saveTripPoint(trip);

      // Flush data stores so this trip gets sent to the server
      dataStore.flushDataPointsMaybe(true);
    }
    // Delete the partial trip points from the DB
    // Clearing the partial trips here will also
    // delete the most recent partial trip
    // ( which was the one we used to create the
    // fixed trip with ).
    deleteOldPartialTrips();
  }

  private void deleteOldPartialTrips() {
      dataStore.deleteDataPoints(PartialTrip.class, 0, cutoffTimestamp);
  }
}
