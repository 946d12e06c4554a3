/*
 * Wraps one data-collection power mode and derives the detection limits and location request
 * settings that the trip states read from it. Equality and hashing use the wrapped mode alone,
 * which is how the machine tells whether a power change really switches mode. The mode must be
 * non-null for these and for every switch.
 */
package com.gallevo.sdk.tripdetection;

import com.google.android.gms.location.LocationRequest;
import com.gallevo.sdk.thrift.ZDRDataCollectionPowerMode;

public final class PowerModeSettings {
  private ZDRDataCollectionPowerMode powerMode;

  public PowerModeSettings(ZDRDataCollectionPowerMode powerMode) {
    this.powerMode = powerMode;
  }

  public final ZDRDataCollectionPowerMode getPowerMode() {
    return powerMode;
  }

  public final boolean isHighPower() {
    return ZDRDataCollectionPowerMode.HighPower == powerMode;
  }

  public final boolean isMixedPower() {
    return ZDRDataCollectionPowerMode.MixedPower == powerMode;
  }

  /**
   * HighPower demands more accurate fixes, 30 against 100 for every other mode; the GPS handlers
   * drop points above the limit.
   */
  public final int getAccuracyLimit() {
    switch (powerMode) {
      case LowPower:
        return 100;
      case IntermediatePower:
        return 100;
      case MixedPower:
        return 100;
      case HighPower:
        return 30;
      default:
        return 100;
    }
  }

  public final int getSpeedWindowSeconds() {
    switch (powerMode) {
      case HighPower:
        // Both window constants are 150 * 1000, so this gives 150 seconds in either branch.
        return DetectionThresholds.highPowerSpeedWindowMs / 1000;
      default:
        return DetectionThresholds.lowPowerSpeedWindowMs / 1000;
    }
  }

  public final int getTimeoutSeconds() {
    switch (powerMode) {
      case HighPower:
        return DetectionThresholds.highPowerWindowSeconds;
      default:
        return DetectionThresholds.lowPowerWindowSeconds;
    }
  }

  /**
   * Creates appropriate location request for given power mode and trip state.
   * @param state the current trip detection state that is used to configure the location request.
   * @return an appropriately configured location request for the settings.
   */
  public final LocationRequest createLocationRequest(TripState state) {
    LocationRequest request;
    int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    int interval = 60 * 1000;

    // LowPower and IntermediatePower keep the balanced, one-minute defaults. MixedPower samples
    // every 5 seconds only while a drive is being confirmed, and HighPower asks for high accuracy
    // every second.
    switch (powerMode) {
      case MixedPower:
        interval =
            state == TripState.MAYBE_IN_DRIVE ?
                5 * 1000 :
                60 * 1000;
        priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        break;
      case HighPower:
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        interval = 1000;
        break;
    }

    request = new LocationRequest()
        .setPriority(priority)
        .setInterval(interval)
        .setFastestInterval(1000L);
    return request;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj instanceof PowerModeSettings) {
      PowerModeSettings that = (PowerModeSettings) obj;
      return that.powerMode.equals(powerMode);
    }
    return false;
  }

  @Override
  public final int hashCode() {
    return powerMode.hashCode();
  }

  @Override
  public final String toString() {
    return new StringBuilder().append("PowerMode=").append(powerMode.name()).toString();
  }
}
