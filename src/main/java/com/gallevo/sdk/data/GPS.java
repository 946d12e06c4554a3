package com.gallevo.sdk.data;

import com.gallevo.sdk.GallevoUtils;

/**
 * One location fix stamped with the inherited timestamp.
 */
public class GPS extends DataPoint {

    public double latitude;

    public double longitude;

    /**
     * Speed in m/s as reported with the fix; -1 means no speed was reported.
     */
    public double rawSpeed = -1;

    public int altitude;

    /**
     * Bearing in whole degrees.
     */
    public int course;

    /**
     * Accuracy radius in whole metres.
     */
    public int horizontalAccuracy;

    /**
     * Great-circle distance in metres to the given fix.
     */
    public double distanceFrom(GPS that) {
        return GallevoUtils.haversineDistance(this.latitude, this.longitude,
            that.latitude, that.longitude);
    }

    /**
     * Speed in m/s needed to move from the given fix to this one in the time between them.
     */
    public double estimatedAverageSpeedFrom(GPS that) {
        // The timestamps are in milliseconds, so the factor 1000 gives m/s: 10 m over 2000 ms is
        // 10 * 1000 / 2000 = 5 m/s. Equal timestamps give Infinity, or NaN when the two fixes
        // coincide.
        return distanceFrom(that) * 1000 / Math.abs(this.timestamp - that.timestamp);
    }

    @Override
    public int uploadSizeBytes() {
        // The 8-byte timestamp, three doubles and three 4-byte ints.
        return 8 + 3 * 8 + 3 * 4;
    }
}
