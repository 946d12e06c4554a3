/*
 * Lists the six states the trip detection state machine moves between.
 */
package com.gallevo.sdk.tripdetection;

public enum State {
    READY_FOR_DRIVE,
    MAYBE_IN_DRIVE,
    IN_DRIVE,
    DRIVE_ENDING,
    LOW_BATTERY,
    MANUAL_DRIVE
}
