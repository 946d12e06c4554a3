/*
 * Describes one trip as a data point: identifiers, device descriptors, totals (drive time,
 * distance, average speed) and the tracking settings in force, on top of the timestamp inherited
 * from DataPoint, which marks the trip start. The copy constructor turns any Trip, including a
 * subclass instance, into a plain Trip with the same values. equals and hashCode cover the same
 * fields apart from averageSpeed, so two equal trips always produce equal hash parts from this
 * class. uploadSizeBytes reports a fixed estimate.
 */
package com.gallevo.sdk.data;

import java.util.Objects;
import java.util.TimeZone;

public class Trip extends DataPoint {

    /**
     * The tracking id used in server
     */
    public String trackingId;

    /**
     * Session id associated with the trip.
     */
    public String sessionId;

    /**
     * Trip type.
     */
    public String tripType;

    /**
     * End time for the trip in milliseconds.
     */
    public long    timestampEnd;

    /**
     * Set from the JVM's default zone when the object is constructed, so a Trip built with the
     * no-argument constructor and never updated records the device zone in force at that moment,
     * as an ID such as "UTC".
     */
    public String timezone = TimeZone.getDefault().getID();

    public String deviceMode;

    public String deviceType;

    public String deviceVersion;

    public String buildNumber;

    public double  driveTime; // seconds

    public double  distance; // meters

    /**
     * Meters per second when it is derived as distance / driveTime, for example 1500 m over 300 s
     * gives 5.0.
     */
    public double  averageSpeed;



    // Trip Settings
    public boolean autoStart;

    public int     accelerometerFrequency;

    public double  minDriveSpeedMPS;

    public int     maxIdleTimeSeconds;

    public Trip() {

    }

    /**
     * Copies field by field; String fields share the same immutable objects. Only the timestamp is
     * taken from DataPoint. Passing null throws a NullPointerException on the first line.
     */
    public Trip(Trip trip) {
        this.timestamp = trip.timestamp;
        this.trackingId = trip.trackingId;
        this.sessionId = trip.sessionId;
        this.tripType = trip.tripType;
        this.timestampEnd = trip.timestampEnd;
        this.timezone = trip.timezone;
        this.deviceMode = trip.deviceMode;
        this.deviceType = trip.deviceType;
        this.deviceVersion = trip.deviceVersion;
        this.buildNumber = trip.buildNumber;
        this.driveTime = trip.driveTime;
        this.distance = trip.distance;
        this.averageSpeed = trip.averageSpeed;
        this.autoStart = trip.autoStart;
        this.accelerometerFrequency = trip.accelerometerFrequency;
        this.minDriveSpeedMPS = trip.minDriveSpeedMPS;
        this.maxIdleTimeSeconds = trip.maxIdleTimeSeconds;
    }

    /**
     * Uses instanceof, so a Trip subclass instance can equal a plain Trip when all compared fields
     * match. Double fields use ==, so a NaN drive time or distance never compares equal, even to
     * itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Trip) {
            Trip pt = (Trip) obj;

            // averageSpeed is not compared, as it is derived from driveTime and distance.
            return super.equals(obj) &&
                    Objects.equals(trackingId, pt.trackingId) &&
                    Objects.equals(sessionId, pt.sessionId) &&
                    Objects.equals(tripType, pt.tripType) &&
                    timestampEnd == pt.timestampEnd &&
                    Objects.equals(timezone, pt.timezone) &&
                    Objects.equals(deviceMode, pt.deviceMode) &&
                    Objects.equals(deviceType, pt.deviceType) &&
                    Objects.equals(deviceVersion, pt.deviceVersion) &&
                    Objects.equals(buildNumber, pt.buildNumber) &&
                    driveTime == pt.driveTime &&
                    distance == pt.distance &&
                    autoStart == pt.autoStart &&
                    accelerometerFrequency == pt.accelerometerFrequency &&
                    minDriveSpeedMPS == pt.minDriveSpeedMPS &&
                    maxIdleTimeSeconds == pt.maxIdleTimeSeconds;
        }

        // Reached for null and for any object that is not a Trip.
        return false;
    }

    @Override
    public int hashCode() {
        // XOR-combines the inherited hash with one hash per field that equals compares. int fields
        // are used as their own hash, and averageSpeed is left out to stay consistent with equals.
        return super.hashCode() ^
                Objects.hashCode(trackingId) ^
                Objects.hashCode(sessionId) ^
                Objects.hashCode(tripType) ^
                Long.valueOf(timestampEnd).hashCode() ^
                Objects.hashCode(timezone) ^
                Objects.hashCode(deviceMode) ^
                Objects.hashCode(deviceType) ^
                Objects.hashCode(deviceVersion) ^
                Objects.hashCode(buildNumber) ^
                Double.valueOf(driveTime).hashCode() ^
                Double.valueOf(distance).hashCode() ^
                Boolean.valueOf(autoStart).hashCode() ^
                accelerometerFrequency ^
                Double.valueOf(minDriveSpeedMPS).hashCode() ^
                maxIdleTimeSeconds;
    }

    /**
     * Constant estimate; it does not grow with the length of the String fields.
     */
    @Override
    public int uploadSizeBytes() {
        return 140;
    }
}
