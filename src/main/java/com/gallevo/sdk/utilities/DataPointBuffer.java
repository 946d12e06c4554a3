/*
 * Keeps points newest-first and drops those older than 150 seconds before the newest; getPoints
 * returns the internal list, not a copy.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.DataPoint;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class DataPointBuffer<TDataPoint extends DataPoint> {
  private int windowSeconds = 150;
  private LinkedList<TDataPoint> points = new LinkedList<TDataPoint>();

  public synchronized void addSorted(TDataPoint dataPoint) {
    int i = 0;
    ListIterator<TDataPoint> pointsIterator = points.listIterator();
    // Stops at the first point not newer, so a new point goes ahead of points with the same
    // timestamp.
    while (pointsIterator.hasNext() && pointsIterator.next().timestamp >
        dataPoint.timestamp) {
      i++;
    }
    points.add(i, dataPoint);
    // Example: a newest point at 1,000,000 ms gives a cutoff of 850,000, and tail points below
    // that are removed.
    long cutOffTimestamp = points.getFirst().timestamp - windowSeconds * 1000;
    try {
      while (points.getLast().timestamp < cutOffTimestamp) {
        points.removeLast();
      }
    } catch (NoSuchElementException e) {
    }
  }

  public synchronized LinkedList<TDataPoint> getPoints() {
    return points;
  }
}
