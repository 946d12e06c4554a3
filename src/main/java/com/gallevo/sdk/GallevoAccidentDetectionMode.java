package com.gallevo.sdk;

/**
 * Possible states of enablement of Accident Detection feature.
 */
public enum GallevoAccidentDetectionMode {
    /**
     * Accident Detection is enabled.
     */
    ENABLED,

    /**
     * Accident Detection is disabled.
     */
    DISABLED
}
