package com.gallevo.sdk.eventdetection.filter;

/**
 * A one-dimensional Kalman filter over speed that also flags hard acceleration or braking relative
 * to the previous estimate.
 */
public class KalmanFilter {
  public enum KalmanEvent {
    EventNone (0), // no event.
    EventAcceleration (1), // acceleration.
    EventBrake (2); // brake.

    public int event;

    KalmanEvent(int x) {
      event = x;
    }
  };

  private double k;

  private static final double kInitialEstimateError = 1.0;
  private static final double kSensorNoise = 1.0;
  private static final double kProcessError = 1.0;
  private static final double kMinSpeedForEvent = 2.2352;

  public KalmanFilter(double hardAccel, double hardBrake) {
    k = 0.0;

    mLastFilteredValue = 0.0;

    mP = kInitialEstimateError;

    mAccelerationThreshold = hardAccel;
    mDecelerationThreshold = hardBrake;
  }

  public double getNextFilteredValue(double nextPoint) {
    // Equations are generic for a kalman filter.
    // In our case, the model assumes a field that is uniform throughout.
    // Additionally, the sensor that measures this value has constant noise.

    mP += kProcessError;
    // With both noises at 1.0, the gain starts at 2/3 and settles near 0.62.
    k = mP / (mP + kSensorNoise);
    mP = (1 - k) * mP;

    // Calculate the new estimate.

    double delta = k * (nextPoint - mLastFilteredValue);
    double filteredValue = mLastFilteredValue + delta;

    // Update last estimate.

    mCurrentEvent = KalmanEvent.EventNone;
    // Below 2.2352 m/s, which is 5 mph, no acceleration or brake event is reported.
    if (nextPoint > kMinSpeedForEvent) { // 5 mph.
      // The thresholds are fractions of the previous estimate. For example, with accel 0.1 and a
      // last value of 10, a delta above 1.0 counts as acceleration.
      if (delta > mAccelerationThreshold * mLastFilteredValue) mCurrentEvent = KalmanEvent.EventAcceleration;
      else if (delta < mDecelerationThreshold * mLastFilteredValue) mCurrentEvent = KalmanEvent.EventBrake;
    }

    mLastFilteredValue = filteredValue;

    return filteredValue;
  }

  public KalmanEvent getCurrentEvent() {
    return mCurrentEvent;
  }

  private double mLastFilteredValue;
  private double mAccelerationThreshold;
  private double mDecelerationThreshold;
  private double mP;

  private KalmanEvent mCurrentEvent;
}
