package com.gallevo.sdk.data;

import java.util.TimeZone;

/**
 * Stored through reflection over its persistent fields, so every field here becomes a column named
 * after it; renaming or adding one changes the table schema.
 */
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
     * Captured from the device default zone when the object is built, not when the trip is saved.
     */
    public String timezone = TimeZone.getDefault().getID();

    public String deviceMode;

    public String deviceType;

    public String deviceVersion;

    public String buildNumber;

    public double  driveTime; // seconds

    public double  distance; // meters

    public double  averageSpeed;



    // Trip Settings
    public boolean autoStart;

    public int     accelerometerFrequency;

    public double  minDriveSpeedMPS;

    public int     maxIdleTimeSeconds;

    public Trip() {

    }

    /**
     * Copies every field but the inherited ones other than timestamp; used to turn a PartialTrip
     * into a Trip, so a new field must be added here too.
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

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Trip) {
            Trip pt = (Trip) obj;

            // Any of these String fields being null makes equals throw; trackingId and
            // averageSpeed are not compared, yet trackingId feeds hashCode.
            return super.equals(obj) &&
                    sessionId.equals(pt.sessionId) &&
                    tripType.equals(pt.tripType) &&
                    timestampEnd == pt.timestampEnd &&
                    timezone.equals(pt.timezone) &&
                    deviceMode.equals(pt.deviceMode) &&
                    deviceType.equals(pt.deviceType) &&
                    deviceVersion.equals(pt.deviceVersion) &&
                    buildNumber.equals(pt.buildNumber) &&
                    driveTime == pt.driveTime &&
                    distance == pt.distance &&
                    autoStart == pt.autoStart &&
                    accelerometerFrequency == pt.accelerometerFrequency &&
                    minDriveSpeedMPS == pt.minDriveSpeedMPS &&
                    maxIdleTimeSeconds == pt.maxIdleTimeSeconds;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // XOR of all parts: two trips differing only in trackingId compare equal but hash
        // differently.
        return super.hashCode() ^
                trackingId.hashCode() ^
                sessionId.hashCode() ^
                tripType.hashCode() ^
                Long.valueOf(timestampEnd).hashCode() ^
                timezone.hashCode() ^
                deviceMode.hashCode() ^
                deviceType.hashCode() ^
                deviceVersion.hashCode() ^
                buildNumber.hashCode() ^
                Double.valueOf(driveTime).hashCode() ^
                Double.valueOf(distance).hashCode() ^
                Boolean.valueOf(autoStart).hashCode() ^
                accelerometerFrequency ^
                Double.valueOf(((double) minDriveSpeedMPS)).hashCode() ^
                maxIdleTimeSeconds;
    }

    @Override
    public int uploadSizeBytes() {
        // Fixed estimate, independent of the string lengths actually stored.
        return 140;
    }
}
