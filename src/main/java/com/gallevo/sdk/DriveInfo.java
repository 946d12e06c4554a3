package com.gallevo.sdk;

import java.util.ArrayList;

/**
 * Information about drives in the Gallevo SDK.
 */
public class DriveInfo {

    /**
     * Start time of the drive in milliseconds since Unix Epoch.
     */
    public long startTimeMillis;

    /**
     * End time of the drive in milliseconds since Unix Epoch.
     */
    public long endTimeMillis;

    /**
     * Distance driven by the user in meters. This distance
     * is approximately equal to sum of distance between consecutive
     * waypoints.
     */
    public double distanceMeters;

    /**
     * Average speed of the user in meters per second. This is
     * average speed of the user during the drive including
     * the time of idle.
     */
    public double averageSpeed;

    /**
     * Whether the trip is valid according to the criteria for valid trip.
     */
    public boolean isValid;

    /**
     * List of locations from start to end of the drive. Each LocationPoint
     * represents a lat-lng pair, which corresponds to a point along the
     * route that user took during the drive.
     */
    public ArrayList<LocationPoint> waypoints;
}
