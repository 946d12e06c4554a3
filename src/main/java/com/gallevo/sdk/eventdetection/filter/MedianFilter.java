package com.gallevo.sdk.eventdetection.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * 1D simple median filter.
 *
 */
public final class MedianFilter {

    // Median window size.
    private int windowSize = 3;

    /**
     *
     * Replace each reading by the median of the window starting at it,
     * padding the ends to keep the input size.
     *
     * @param delayLine input sensor readings
     * @return smoothed values, or null if there are fewer readings than the window size
     */
    public final List<Double> smooth(List<Double> delayLine) {
        // Inputs shorter than the window return null, and callers must check for it.
        if (delayLine.size() < windowSize) {
            return null;
        }
        List<Double> smoothValues = new ArrayList<Double>();
        for (int i = 0; i <= delayLine.size() - windowSize; i++) {
            smoothValues.add(median(delayLine.subList(i, i + windowSize)));
        }
        // Pad the ends.
        double firstVal = smoothValues.get(0);
        double lastVal = smoothValues.get(smoothValues.size() - 1);
        for (int i = 0; i < windowSize/2; i++) {
            smoothValues.add(0, firstVal);
            // This inserts lastVal before the existing last element rather than after it; with
            // window 3 the output size equals the input size.
            smoothValues.add(smoothValues.size() - 1, lastVal);
        }
        return smoothValues;
    }

    /**
     * Find median in a list.
     * @param singleList
     * @return median
     */
    public static double median(List<Double> singleList) {
        // Clone the original list to be sorted.
        List<Double> tempList = new ArrayList<Double>(singleList);
        Collections.sort(tempList);

        // An empty list takes the even branch and throws on index -1.
        if (tempList.size() % 2 == 0) {
            // In case of even window size take the avg of the two middle numbers.
            return (tempList.get(tempList.size() / 2) + tempList.get(tempList.size() / 2 - 1))
                    / 2;
        } else {
            return tempList.get(tempList.size() / 2);
        }
    }
}
