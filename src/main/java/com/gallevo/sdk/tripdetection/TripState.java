/*
 * Detection machine states; START only ever appears as a previous state.
 */
package com.gallevo.sdk.tripdetection;

public enum TripState {
  START,
  READY_FOR_DRIVE,
  MAYBE_IN_DRIVE,
  IN_DRIVE,
  DRIVE_ENDING,
  MANUAL_DRIVE,
  AUTO_DETECTION_OFF,
  STOP;
}
