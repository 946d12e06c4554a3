package com.gallevo.sdk.eventdetection.filter;

/**
 *
 * Recursive running estimate that also classifies speeding up and braking.
 *
 */
public final class AdaptiveFilter {

    // Current state: 1 - not enough information, 2 - accelerating, 3 - braking.
    private int i;

    // Store running estimate.
    private double x_k = 0;

    // Algorithm's factor.
    private double num_samples = 1;
    private double g = 0;

    /*
     * Methods.
     */
    public AdaptiveFilter() {

    }

    // Gesture Detection Thresholds.
    private double up_tol = 0.05;
    private double down_tol = -0.05;

    /**
     * Returns estimate.
     *
     * @param z
     * @return updated estimate.
     */
    public final double update(double z) {

        // First update the state (Call once per sample.)
        num_samples += 1;

        // This factor w.r.t the number of iterations for weighting.
        g = num_samples / (num_samples + 1);

        // num_samples starts at 1 and cycles through 2, 2/3, 5/3, 5/8 and so on, so g falls from
        // 2/3 toward about 0.62.
        num_samples = (1 - g) * num_samples;

        double delta = g * (z - x_k);
        double estimate = x_k + delta;

        i = 1; // Not enough information.

        // Only classify above 5 mph (in m/s).
        if (z > 2.2352) {
            // Tolerances are relative to the previous estimate. With x_k at 0, any positive delta
            // counts as accelerating.
            if (delta > up_tol * x_k) {
                i = 2; // Accelerating.
            } else if (delta < down_tol * x_k) {
                i = 3; // Braking.
            }
        }

        x_k = estimate; // Shift up the latest estimate.
        return estimate;
    }

    /**
     * State: 2, DRIVER_SPEEDING_UP
     * State: 3, DRIVER_BRAKING
     * State: 1, NOT_ENOUGH_INFO
     *
     * @return state of the last update.
     */
    public final int getState() {
        return i;
    }
}
