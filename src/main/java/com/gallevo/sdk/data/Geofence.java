/*
 * A circular region given by center latitude, center longitude and radius, plus a transient
 * identifier.
 */
package com.gallevo.sdk.data;

public class Geofence extends DataPoint {

    public double centerLatitude;

    public double centerLongitude;

    public double radius;

    public transient String id;

    @Override
    public int uploadSizeBytes() {
        return 3 * 8 + 8;
    }
}
