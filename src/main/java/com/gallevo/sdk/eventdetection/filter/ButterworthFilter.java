package com.gallevo.sdk.eventdetection.filter;

/**
 *
 * Butterworth filter to extract out sudden motion flip. The coefficients
 * are those of the z-plane.
 *
 */
public final class ButterworthFilter {

    private double[] sum = new double[3];
    private double[] fw = new double[3];

    /**
     * Returns next filter values.
     *
     * @param input
     * @return filter value
     */
    public final double filter(double input) {

        sum[0] = sum[1];
        sum[1] = sum[2];
        // Input is scaled by the filter gain. Each call shifts the input and output histories one
        // step.
        sum[2] = (input / 4.84092517);

        fw[0] = fw[1];
        fw[1] = fw[2];
        // Second-order recursion: y = (x[n] + 2x[n-1] + x[n-2]) / gain + 0.3695·y[n-1] -
        // 0.1958·y[n-2].
        fw[2] = (sum[0] + sum[2] + 2 * sum[1] + (-0.1958157127 * fw[0]) + (0.3695273774 * fw[1]));

        return fw[2];
    }
}
