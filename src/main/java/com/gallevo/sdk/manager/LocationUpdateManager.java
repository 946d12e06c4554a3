/*
 * Records each fix from the fused location provider as a GPS row in the data-point database. The
 * base class owns the client connection, calls startUpdates once connected and calls stopUpdates
 * before disconnecting; the request given at construction decides how often fixes arrive and how
 * accurate they are.
 */
package com.gallevo.sdk.manager;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.database.DataPointDatabaseHelper;
import com.gallevo.sdk.utilities.SensorAvailability;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Manages location updates
 */
public final class LocationUpdateManager extends LocationClientManager implements LocationListener {
    private LocationRequest request;
    private DataPointDatabaseHelper database;

    public LocationUpdateManager(Context context, ScheduledExecutorService executor,
                                 DataPointDatabaseHelper database, LocationRequest request) {
        super(context, executor);
        this.database = database;
        this.request = request;
    }

    @Override
    public void startUpdates() {
        SensorAvailability.addResultCallback(
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        client, request, this), "LocationUpdateManager:requestLocationUpdates");
    }

    @Override
    public void stopUpdates() {
        SensorAvailability.addResultCallback(
                LocationServices.FusedLocationApi.removeLocationUpdates(client, this),
                "LocationUpdateManager:removeLocationUpdates");
    }

    /**
     * A new location has been found. Log it accordingly.
     *
     * @param location Not null
     */
    @Override
    public void onLocationChanged(Location location) {
        // Bearing, accuracy and speed are copied only when the fix reports them; otherwise they
        // keep the GPS object's defaults.
        GPS gps = new GPS();
        gps.timestamp = location.getTime();
        // The int casts truncate toward zero: an altitude of 12.9 m is stored as 12, and a bearing
        // of 359.7 degrees as 359.
        gps.altitude = (int) location.getAltitude();
        if (location.hasBearing()) {
            gps.course = (int) location.getBearing();
        }
        if (location.hasAccuracy()) {
            gps.horizontalAccuracy = (int) location.getAccuracy();
        }
        gps.latitude = location.getLatitude();
        gps.longitude = location.getLongitude();
        if (location.hasSpeed()) {
            gps.rawSpeed = location.getSpeed();
        }

        // One row is saved for every fix, with no filtering by accuracy.
        database.saveGps(gps);
    }
}
