/*
 * A timestamped battery level reading with a fixed upload size.
 */
package com.gallevo.sdk.data;

public class Battery extends DataPoint {

    public int batteryLevel;

    @Override
    public int uploadSizeBytes() {
        return 12;
    }
}
