/*
 * Returns the mean of the last windowSize values, keeping a running total so each call adds one
 * value and subtracts at most one.
 */
package com.gallevo.sdk.eventdetection.filter;

import java.util.LinkedList;
import java.util.List;

public class MovingAverageFilter {
  private List<Double> points;
  private int windowSize;
  private double runningTotal = 0;

  public MovingAverageFilter(int windowSize) {
    points = new LinkedList<Double>();

    this.windowSize = windowSize;
  }

  public double getNextFilteredValue(double nextValue) {
    int arraySize = points.size();
    double valueToRemove = 0.0;

    // If we already have windowSize points, remove the first one.
    if (arraySize == windowSize) {
      valueToRemove = points.get(0);
      points.remove(0);
    }
    points.add(nextValue);

    runningTotal += nextValue - valueToRemove;

    // Divides by the current count: with window 3, inputs 10 and 20 give 15, then 30 gives 20, and
    // 40 drops 10 and gives 30.
    return runningTotal / points.size();
  }
};
