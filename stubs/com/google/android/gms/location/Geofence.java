/*
 * Stand-in for Google Play services' Geofence (com.google.android.gms.location), which no
 * registry reachable here serves: a circular region and the transitions reported for it.
 */
package com.google.android.gms.location;

public final class Geofence {
  public static final int GEOFENCE_TRANSITION_EXIT = 2;

  private final String requestId;
  private final double latitude;
  private final double longitude;
  private final float radius;
  private final int transitionTypes;
  private final long expirationDuration;

  private Geofence(Builder builder) {
    this.requestId = builder.requestId;
    this.latitude = builder.latitude;
    this.longitude = builder.longitude;
    this.radius = builder.radius;
    this.transitionTypes = builder.transitionTypes;
    this.expirationDuration = builder.expirationDuration;
  }

  public String getRequestId() {
    return requestId;
  }

  @Override
  public String toString() {
    return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius
        + " transitions=" + transitionTypes + " expires=" + expirationDuration + "]";
  }

  public static final class Builder {
    private String requestId;
    private double latitude;
    private double longitude;
    private float radius;
    private int transitionTypes;
    private long expirationDuration;

    public Builder setCircularRegion(double latitude, double longitude, float radius) {
      this.latitude = latitude;
      this.longitude = longitude;
      this.radius = radius;
      return this;
    }

    public Builder setTransitionTypes(int transitionTypes) {
      this.transitionTypes = transitionTypes;
      return this;
    }

    public Builder setExpirationDuration(long millis) {
      this.expirationDuration = millis;
      return this;
    }

    public Builder setRequestId(String requestId) {
      this.requestId = requestId;
      return this;
    }

    /**
     * This stub builds without checks, while Google Play services' build() throws
     * IllegalArgumentException when the request id, region, transition types or expiration were
     * not set.
     */
    public Geofence build() {
      return new Geofence(this);
    }
  }
}
