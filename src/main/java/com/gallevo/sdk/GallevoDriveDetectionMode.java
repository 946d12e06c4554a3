package com.gallevo.sdk;

/**
 * Possible states of enablement of Automatic Drive Detection feature.
 */
public enum GallevoDriveDetectionMode {
    /**
     * Drives would be automatically detected by the SDK.
     */
    AUTO_ON,

    /**
     * Drives would not be detected by the SDK. User needs to programmatically start a trip with trackingId.
     */
    AUTO_OFF
}
