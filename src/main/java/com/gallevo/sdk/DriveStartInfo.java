package com.gallevo.sdk;

/**
 * Information about drive start in the Gallevo SDK.
 */
public class DriveStartInfo {

    /**
     * Start time of the drive in milliseconds since Unix Epoch.
     */
    public long startTimeMillis;

    /**
     * Start Location. Latitude and longitude where the drive
     * has started.
     */
    public LocationPoint startLocation;
}
