/*
 * Stand-in for Google Play services' LocationRequest (com.google.android.gms.location), which no
 * registry reachable here serves: what LocationServices.FusedLocationApi is asked for.
 */
package com.google.android.gms.location;

public final class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;
  public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

  private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
  private long interval = 3600000L;
  private long fastestInterval = 600000L;
  private long expirationDuration = Long.MAX_VALUE;
  private int numUpdates = Integer.MAX_VALUE;

  /**
   * These setters accept any value, while Google Play services' setters throw
   * IllegalArgumentException on bad input, such as a negative interval or numUpdates below 1.
   */
  public LocationRequest setPriority(int priority) {
    this.priority = priority;
    return this;
  }

  public int getPriority() {
    return priority;
  }

  public LocationRequest setInterval(long millis) {
    this.interval = millis;
    return this;
  }

  public long getInterval() {
    return interval;
  }

  public LocationRequest setFastestInterval(long millis) {
    this.fastestInterval = millis;
    return this;
  }

  public long getFastestInterval() {
    return fastestInterval;
  }

  public LocationRequest setExpirationDuration(long millis) {
    this.expirationDuration = millis;
    return this;
  }

  long getExpirationDuration() {
    return expirationDuration;
  }

  public LocationRequest setNumUpdates(int numUpdates) {
    this.numUpdates = numUpdates;
    return this;
  }

  int getNumUpdates() {
    return numUpdates;
  }
}
