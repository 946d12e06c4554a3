/*
 * Keeps one exit-only circular geofence of 180 m around the device's recent position, using the
 * connection that the base class manages. Once connected, startUpdates fences the last known
 * location at once, if there is one, and also asks for up to three fresh balanced-power fixes;
 * each fix accurate to 100 m or better replaces the fence, since every fence uses the same request
 * id. Exits are delivered to UserActivityService through a pending intent. reconnect rebuilds the
 * connection so this cycle runs again wherever the device now is.
 */
package com.gallevo.sdk.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.gallevo.sdk.data.Geofence;
import com.gallevo.sdk.services.UserActivityService;
import com.gallevo.sdk.utilities.SensorAvailability;

import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Creates & manages the geofence
 */
public final class GeofenceManager extends LocationClientManager implements LocationListener {
    private Context appContext;
    private Geofence currentGeofence;

    public GeofenceManager(Context context, ScheduledExecutorService executor) {
        super(context, executor);
        this.appContext = context;
    }

    private synchronized void requestLocation() {
        Location location = LocationServices.FusedLocationApi.getLastLocation(client);

        if (location != null) {
            addGeofence(location);
        }

        // Ask for a few fresh location updates
        LocationRequest oneLocation = new LocationRequest();
        oneLocation.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // The request ends after 60000 ms even if fewer than three fixes have arrived.
        oneLocation.setExpirationDuration(60000);
        oneLocation.setNumUpdates(3);
        SensorAvailability.addResultCallback(
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        client, oneLocation, this), "GeofenceManager.requestLocationUpdates");
    }

    /**
     * Start updating the location
     */
    @Override
    public synchronized void startUpdates() {
        // Check if there's a location
        requestLocation();
    }

    @Override
    public void stopUpdates() {
        SensorAvailability.addResultCallback(
                LocationServices.FusedLocationApi.removeLocationUpdates(client, this),
                "GeofenceManager.removeLocationUpdates");
    }

    /**
     * A new location has been found. Set a geofence around it if it is accurate enough.
     */
    @Override
    public synchronized void onLocationChanged(Location location) {
        // Accuracy is a radius in meters; a looser fix would centre the fence on a poor estimate,
        // so it is skipped.
        if (location.getAccuracy() > 100) {
            return;
        }

        addGeofence(location);
    }

    private void addGeofence(Location location) {
        Geofence geofence = new Geofence();
        geofence.centerLatitude = location.getLatitude();
        geofence.centerLongitude = location.getLongitude();
        geofence.radius = 180.0;
        geofence.id = "com.gallevo.sdk.Geofence";
        
        com.google.android.gms.location.Geofence fence =
                new com.google.android.gms.location.Geofence.Builder()
                        .setCircularRegion(geofence.centerLatitude, geofence.centerLongitude,
                                                  (float) geofence.radius)
                        .setTransitionTypes(com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setExpirationDuration(-1)
                        .setRequestId(geofence.id)
                        .build();

        currentGeofence = geofence;
        ArrayList<com.google.android.gms.location.Geofence> fences = new ArrayList<>();
        fences.add(fence);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent on every add.
        PendingIntent intent = PendingIntent.getService(this.appContext, 0,
                new Intent(this.appContext, UserActivityService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        SensorAvailability.addResultCallback(
                LocationServices.GeofencingApi.addGeofences(client, fences, intent),
                "GeofenceManager.addGeofences");
    }

    /**
     * Reconnects the location client, so that a new fence is set where the device is now.
     * @return the fence that was left, or null if none was set
     */
    public synchronized Geofence reconnect() {
        // Read before disconnect, which stops the updates; connect later leads through onConnected
        // to startUpdates and a new fence, and the returned fence is null if none was ever set.
        Geofence left = currentGeofence;
        disconnect();
        connect();
        return left;
    }
}
