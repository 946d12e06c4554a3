package com.gallevo.sdk.tripdetection;

public final class DetectionThresholds {
  // The minimum speed which gps updates must indicate to establish drive has started:
  public static double minDriveSpeedMps = 2.2352;

  // Seconds a drive may stay in the ending state before it ends, in HighPower mode.
  public static int highPowerWindowSeconds = 300;

  // Seconds a drive may stay in the ending state before it ends, in the other power modes.
  public static int lowPowerWindowSeconds = 600;

  // Milliseconds over which the observed driving speeds decide whether we can go into the
  // DRIVING state.
  public static int lowPowerSpeedWindowMs = 150 * 1000;
  /**
   * Both speed windows are 150000 ms, so getSpeedWindowSeconds returns 150 in every power mode.
   */
  public static int highPowerSpeedWindowMs = 150 * 1000;
}
