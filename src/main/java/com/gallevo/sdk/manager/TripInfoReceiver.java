/*
 * Turns trip and GPS broadcasts into listener callbacks through a three-state machine. A trip
 * start records the start time and waits. The first GPS fix after that fills in the start location
 * and fires onDriveStart. A trip end from either started state fires onDriveEnd with the ended
 * trip's figures and returns to idle.
 */
package com.gallevo.sdk.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.DriveStartInfo;
import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.GallevoListener;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;

public class TripInfoReceiver extends BroadcastReceiver {
  private GallevoListener gallevoListener;

  private DriveStartInfo startInfo;

  public TripInfoReceiver(GallevoListener gallevoListener) {
    this.gallevoListener = gallevoListener;
  }

  /**
   * onReceive only handles these two actions; it must be registered with this filter to get them.
   */
  public static IntentFilter getIntentFilter() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("kNotificationTripPoint");
    intentFilter.addAction("kNotificationNewGPSPoint");
    return intentFilter;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction().equals("kNotificationNewGPSPoint")) {
      GPS gpsPoint = intent.getParcelableExtra("kKeyNewPoint");
      if (gpsPoint != null)
        handleGPS(gpsPoint);
    } else if (intent.getAction().equals("kNotificationTripPoint")) {
      // One trip-point intent may carry both extras. Start is handled before end, so both in one
      // broadcast give onDriveEnd without onDriveStart.
      Trip tripStart = intent.getParcelableExtra("TripStart");
      if (tripStart != null)
        handleTripStart(tripStart);

      Trip tripEnd = intent.getParcelableExtra("TripEnd");
      if (tripEnd != null)
        handleTripEnd(tripEnd);
    }
  }

  private enum State {
    IDLE,
    TRIP_STARTED_NO_LOCATION_FOUND,
    TRIP_STARTED,
  }

  /**
   * Only handleTripStart leaves IDLE and only handleTripEnd returns to it.
   */
  private State state = State.IDLE;

  private void handleGPS(GPS gps) {
    switch (state) {
      case IDLE:
        break;
      // Later fixes are ignored until the next trip start.
      case TRIP_STARTED_NO_LOCATION_FOUND:
        startInfo.startLocation = new LocationPoint(gps.latitude, gps.longitude);
        state = State.TRIP_STARTED;
        gallevoListener.onDriveStart(startInfo);
        break;
      case TRIP_STARTED:
        break;
    }
  }

  private void handleTripStart(Trip trip) {
    switch (state) {
      case IDLE:
        // startInfo is set only here, so it is present whenever the state is
        // TRIP_STARTED_NO_LOCATION_FOUND.
        startInfo = new DriveStartInfo();
        startInfo.startTimeMillis = trip.timestamp;
        state = State.TRIP_STARTED_NO_LOCATION_FOUND;
        break;
      case TRIP_STARTED_NO_LOCATION_FOUND:
        // Should ideally not happen.
        break;
      case TRIP_STARTED:
        // Should ideally not happen.
        break;
    }
  }

  private void handleTripEnd(Trip trip) {
    switch (state) {
      case IDLE:
        break;
      // A trip that ends before any GPS fix still reports onDriveEnd, though onDriveStart never
      // fired for it.
      case TRIP_STARTED_NO_LOCATION_FOUND:
      case TRIP_STARTED:
        DriveInfo endInfo = new DriveInfo();
        // Every end figure comes from the end Trip, not from startInfo.
        endInfo.startTimeMillis = trip.timestamp;
        endInfo.endTimeMillis = trip.timestampEnd;
        endInfo.distanceMeters = trip.distance;
        endInfo.averageSpeed = trip.averageSpeed;
        gallevoListener.onDriveEnd(endInfo);
        endInfo = new DriveInfo();
        state = State.IDLE;
        break;
    }
  }
}
