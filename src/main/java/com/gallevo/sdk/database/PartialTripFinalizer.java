package com.gallevo.sdk.database;

import com.gallevo.sdk.GallevoUtils;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.Trip;

import java.util.ArrayList;
import java.util.List;

/**
 * This runnable is launched at the startup and looks at the contents of the database
 * to see if a trip was completed after the last partial trip. If so partial trips
 * are purged.
 *
 * if a trip was not completed then it takes the last partial trip and tries to make
 * sense of the data to present a "valid" trip to the user
 */
public final class PartialTripFinalizer implements Runnable {

  private DataPointDatabaseHelper databaseHelper;
  private long cutoffTime;


  public PartialTripFinalizer(DataPointDatabaseHelper databaseHelper, long cutoffTime) {
    this.databaseHelper = databaseHelper;
    this.cutoffTime = cutoffTime;
  }

  @Override
  public void run() {

    // Only partial trips from before this run started are considered.
    List<PartialTrip> partialTrips = databaseHelper.queryPoints(PartialTrip.class, 0, cutoffTime, -1);
    if (partialTrips.isEmpty()) {
      return;
    }

    // the most recent partial trip
    final PartialTrip partialTrip = partialTrips.get(partialTrips.size() - 1);

    // see if a trip was completed. if so, ignore the partial trip
    List<Trip> trips = databaseHelper.queryPoints(Trip.class, partialTrip.timestamp, cutoffTime, 1);
    if (!trips.isEmpty()) {
      clearPartialTrips();
      return;
    }

    Trip newTrip = new Trip(partialTrip);

    boolean isGallevoTrackingId = false;
    // A non-empty tracking id takes the trip as server-known, so it is kept whatever its length.
    if (newTrip.trackingId != null && !newTrip.trackingId.equals("")) {
      isGallevoTrackingId = true;
    }

    // need to recover the trip end.
    // set it to last GPS point
    ArrayList<GPS> gpsPoints = databaseHelper.getGpsPoints(partialTrip.timestamp, cutoffTime);
    GPS tripEnd = null;
    // without a tracking id, the trip ends at the last point that was still moving
    if (!isGallevoTrackingId) {
      // search from the last to the first point and find the last point with speed >= 2.0
      int count = gpsPoints.size() - 1;
      while(count >= 0 ) {
        // rawSpeed of 2.0 or more counts as moving; trailing idle points are ignored.
        if (gpsPoints.get(count).rawSpeed >= 2.0) {
          tripEnd = gpsPoints.get(count);
          break;
        }

        count--;
      }
    } else if (!gpsPoints.isEmpty()){
      tripEnd = gpsPoints.get(gpsPoints.size() - 1);
    }

    // it seems we should drop this because not sufficient data exists
    if (tripEnd == null) {
      clearPartialTrips();
      return;
    }

    newTrip.timestampEnd = tripEnd.timestamp;

    List<GPS> gpsPointsForTrip = gpsPoints;
    // Summed over every GPS point through the cutoff, including any after the chosen end.
    double distance = 0.0f;
    if (0 == gpsPointsForTrip.size()) {
      distance = 0.0f;
    } else {
      // Calculate haversine distance across all GPS points
      GPS lastPoint = gpsPointsForTrip.get(0);
      // The first pass measures the first point against itself and adds 0.
      for (GPS gpsPoint : gpsPointsForTrip) {
        double d = GallevoUtils.haversineDistance(lastPoint.latitude,
            lastPoint.longitude,
            gpsPoint.latitude,
            gpsPoint.longitude);

        distance += d;

        lastPoint = gpsPoint;
      }
    }

    newTrip.distance = distance;
    newTrip.driveTime = (newTrip.timestampEnd - newTrip.timestamp) / 1000.0;
    // Guard against dividing by zero when start and end times are equal.
    if (newTrip.driveTime != 0.0) {
      newTrip.averageSpeed = newTrip.distance / newTrip.driveTime;
    }

    // a trip without a tracking id is saved only if it is long enough
    if (isGallevoTrackingId || (newTrip.distance >= 100.0 && newTrip.driveTime >= 30.0)) {
      databaseHelper.saveTrip(newTrip);
      // Forced so the recovered trip is stored before the partial trips are deleted.
      databaseHelper.flushIfNeeded(true);
    }
    // Runs whether or not a trip was saved, so a short trip is dropped for good.
    clearPartialTrips();
  }

  private void clearPartialTrips() {
    this.databaseHelper.deletePointsBefore(PartialTrip.class, cutoffTime);
  }
}
