package com.gallevo.sdk;

/**
 * Information about a location point.
 */
public class LocationPoint {

    /**
     * Latitude in degrees.
     */
    public double latitude;

    /**
     * Longitude in degrees.
     */
    public double longitude;

    /**
     * Stores the coordinates as given, with no range check on latitude or longitude.
     */
    public LocationPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
