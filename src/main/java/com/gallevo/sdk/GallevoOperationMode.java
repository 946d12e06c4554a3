package com.gallevo.sdk;

/**
 * Possible operation modes of the SDK.
 */
public enum GallevoOperationMode {
    /**
     * Driver Analytics mode - SDK is always tracking (this is the default mode)
     */
    DRIVER_ANALYTICS,

    /**
     * On-Demand Tracking mode - SDK will start a drive when user explicitly calls startTrip with a trackingID.
     */
    DRIVE_TRACKING;
}
