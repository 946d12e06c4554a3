/*
 * Turns trip and GPS broadcasts into drive-start and drive-end callbacks through a three-state
 * machine kept across broadcasts. A trip-start extra while waiting creates the start info and
 * waits for a fix; the first GPS point then supplies the start location, moves to driving and
 * reports the start. A trip-end extra in either active state builds a summary from the trip and
 * from the stored GPS points between its timestamps, thinned to waypoints, reports it and returns
 * to waiting. Extras that arrive in any other state are ignored.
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
import com.gallevo.sdk.database.DataPointDatabaseHelper;
import com.gallevo.sdk.eventdetection.EventDispatcher;
import com.gallevo.sdk.thrift.ZDREventType;

import java.util.ArrayList;

/**
 * Listens for drive events and sends them to the listener.
 */
public final class DriveEventReceiver extends BroadcastReceiver {
    enum DriveState {
        WAITING_FOR_START,
        AWAITING_FIRST_GPS,
        DRIVING
    }

    private DriveState state = DriveState.WAITING_FOR_START;
    /**
     * Created on trip start and completed by the first GPS point; a drive that ends before any fix
     * never reports it.
     */
    private DriveStartInfo driveStart;
    private GallevoListener listener;
    private DataPointDatabaseHelper database;

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("kNotificationTripPoint");
        filter.addAction("kNotificationNewGPSPoint");
        filter.addAction(
                EventDispatcher.getEventAction(ZDREventType.Accident));
        return filter;
    }

    public DriveEventReceiver(GallevoListener listener, DataPointDatabaseHelper database) {
        this.listener = listener;
        this.database = database;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("kNotificationNewGPSPoint")) {
            if (intent.hasExtra("kKeyNewPoint")) {
                GPS gps = intent.getParcelableExtra("kKeyNewPoint");
                if (gps == null) {
                    return;
                }
                switch (state) {
                    case AWAITING_FIRST_GPS:
                        // driveStart is set here because the only way into AWAITING_FIRST_GPS is
                        // the trip-start branch, which creates it first.
                        driveStart.startLocation =
                                new LocationPoint(gps.latitude, gps.longitude);
                        state = DriveState.DRIVING;
                        listener.onDriveStart(driveStart);
                        break;
                    case DRIVING:
                        break;
                    case WAITING_FOR_START:
                        break;
                }
            }
        } else if (intent.getAction().equals("kNotificationTripPoint")) {
            // Start is handled before end, so one intent carrying both while waiting starts the
            // drive and then ends it at once.
            if (intent.hasExtra("TripStart")) {
                Trip trip = intent.getParcelableExtra("TripStart");
                if (trip != null) {
                    switch (state) {
                        case DRIVING:
                            break;
                        case AWAITING_FIRST_GPS:
                            break;
                        case WAITING_FOR_START:
                            driveStart = new DriveStartInfo();
                            driveStart.startTimeMillis = trip.timestamp;
                            state = DriveState.AWAITING_FIRST_GPS;
                            break;
                    }
                }
            }
            if (intent.hasExtra("TripEnd")) {
                Trip trip = intent.getParcelableExtra("TripEnd");
                if (trip != null) {
                    // A missing validity flag counts as valid.
                    boolean isTripValid = intent.getBooleanExtra("IsTripValid", true);
                    switch (state) {
                        case DRIVING:
                        // Ending before the first fix still reports a drive end, although
                        // onDriveStart was never called for it.
                        case AWAITING_FIRST_GPS:
                            DriveInfo info = new DriveInfo();
                            info.startTimeMillis = trip.timestamp;
                            info.endTimeMillis = trip.timestampEnd;
                            info.distanceMeters = trip.distance;
                            info.averageSpeed = trip.averageSpeed;
                            info.isValid = isTripValid;
                            // Fetch all located points from trip start and end
                            ArrayList<GPS> points =
                                    database.getGpsPoints(trip.timestamp, trip.timestampEnd);
                            ArrayList<LocationPoint> wayPoints = new ArrayList<>();
                            // With no stored points the waypoint list stays empty; with a single
                            // point, first and last are the same point, so it is added twice.
                            if (points.size() > 0) {
                                GPS firstPoint = points.get(0);
                                GPS lastPoint = points.get(points.size() - 1);
                                wayPoints.add(
                                        new LocationPoint(firstPoint.latitude, firstPoint.longitude));

                                double distance = 0;
                                // 500m waypoint filtering
                                for (int startIndex = 0, endIndex = 1, size = points.size();
                                     startIndex < (size - 1); startIndex = endIndex, endIndex++) {
                                    GPS startPoint = points.get(startIndex);
                                    GPS endPoint = points.get(endIndex);
                                    distance = startPoint.distanceFrom(endPoint);

                                    // The last index is never tested or added here, since it is
                                    // appended after the loop.
                                    while (endIndex < (size - 1)) {
                                        if (distance >= 500.0 && endPoint.horizontalAccuracy <= 500.0) {
                                            break;
                                        }
                                        endIndex++;
                                        startPoint = endPoint;
                                        endPoint = points.get(endIndex);
                                        distance += startPoint.distanceFrom(endPoint);
                                    }
                                    // If endIndex is not the last index
                                    // then we found a point that's more than 500m away
                                    // from the current point
                                    if (endIndex < (size - 1)) {
                                        wayPoints.add(
                                                new LocationPoint(endPoint.latitude, endPoint.longitude));
                                    }
                                }
                                wayPoints.add(new LocationPoint(lastPoint.latitude, lastPoint.longitude));
                            }
                            info.waypoints = wayPoints;
                            listener.onDriveEnd(info);
                            // Returning to waiting lets the next trip start be accepted.
                            state = DriveState.WAITING_FOR_START;
                            break;
                        case WAITING_FOR_START:
                            break;
                    }
                }
            }
        }
    }
}
