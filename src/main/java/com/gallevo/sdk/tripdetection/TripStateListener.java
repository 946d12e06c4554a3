package com.gallevo.sdk.tripdetection;

/**
 * Event listener for providing trip state callbacks.
 */
public final class TripStateListener {

  /**
   * Does nothing here; callers invoke it only as a notification.
   */
  public final synchronized void onStateChanged() {

  }
}
