/*
 * Base state of the accident detection state machine: each onMotion, onGps or onTimeout call
 * returns the state to use next. Subclasses share helpers that scan the detector's GPS and motion
 * buffers for samples within a time window. The scans treat the buffers as ordered newest first.
 * Reports go through the detector with the first GPS fix found in the ten seconds before the
 * event.
 */
package com.gallevo.sdk.eventdetection.accident;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.eventdetection.AccidentDetector;
import com.gallevo.sdk.thrift.ZDREventType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract interface class for the accident detection state machine.
 */
public abstract class DetectionState {
    private AccidentDetector detector;
    protected AccidentConfig config;

    public DetectionState(AccidentDetector detector, AccidentConfig config) {
        this.detector = detector;
        this.config = config;
    }

    // Interface methods that will be implemented by child class for valid state transitions.
    public abstract DetectionState onMotion(Motion motion);
    public abstract DetectionState onGps(GPS gps);
    public abstract DetectionState onTimeout(long timeInMillis);

    /**
     * Returns the first fix, in buffer order, whose time lies in [startTime, endTime], or null if
     * there is none. Example: for window 0..10000 with fixes at 12000, 9000 and 4000, the 12000
     * fix is skipped and the 9000 fix is returned.
     */
    protected final GPS findFirstGpsInWindow(long startTime, long endTime) {
        long timeWindowInMillis = endTime - startTime;

        Iterator<GPS> iterator = getDetector().getGpsBuffer().getPoints().iterator();
        while (iterator.hasNext()) {
            GPS gps = iterator.next();
            long gpsTime = gps.timestamp;
            long gpsToStartTimeDiffInMillis = gpsTime - startTime;
            // discard old data.
            if (gpsToStartTimeDiffInMillis < 0) {
                // Stops at the first fix before startTime, so no fix after it in the buffer is
                // checked.
                break;
            }

            // ignore data out of time range.
            if (gpsToStartTimeDiffInMillis > timeWindowInMillis) {
                continue;
            }

            return gps;
        }
        return null;
    }

    /**
     * Collects motions with startTime <= time <= endTime and returns an empty list if none match.
     * Inserting at index 0 reverses buffer order, so a newest-first buffer yields an oldest-first
     * list.
     */
    protected final List<Motion> getMotionsInWindow(long startTime, long endTime) {
        List<Motion> result = new ArrayList<Motion>();
        Iterator<Motion> iterator = getDetector().getMotionBuffer().getPoints().iterator();
        while (iterator.hasNext()) {
            Motion motion = iterator.next();
            long motionTime = motion.timestamp;

            // discard old data.
            if (motionTime < startTime) {
                break;
            }

            // ignore data out of time range.
            if (motionTime > endTime) {
                continue;
            }

            // Add it to front of the list.
            result.add(0, motion);
        }
        return result;
    }

    /**
     * Same scan as getMotionsInWindow, applied to GPS fixes.
     */
    protected final List<GPS> getGpsInWindow(long startTime, long endTime) {
        List<GPS> result = new ArrayList<GPS>();
        Iterator<GPS> iterator = getDetector().getGpsBuffer().getPoints().iterator();
        while (iterator.hasNext()) {
            GPS gps = iterator.next();
            long gpsTime = gps.timestamp;

            // discard old data.
            if (gpsTime < startTime) {
                break;
            }

            // ignore data out of time range.
            if (gpsTime > endTime) {
                continue;
            }

            // Add it to front of the list.
            result.add(0, gps);
        }
        return result;
    }

    protected final AccidentDetector getDetector() {
        return detector;
    }

    // Report events.

    protected final void reportAccident(long timestampInMillis, String evidence) {
        // The passed gps is null when no fix falls in the ten seconds up to the timestamp.
        long windowSizeInMillis = 10000L;
        GPS gps = findFirstGpsInWindow(
                timestampInMillis - windowSizeInMillis,
                timestampInMillis);
        detector.reportAccident(timestampInMillis,
                ZDREventType.Accident,
                gps,
                evidence);
    }

    protected final void reportNearAccident(long timestampInMillis, GPS gps, String evidence) {
        // For near accidents, impose additional check before reporting.
        if (config.getNearAccMaxPreSpeedMps() < gps.rawSpeed) {
            long windowSizeInMillis = 10000L;
            gps = findFirstGpsInWindow(
                    timestampInMillis - windowSizeInMillis,
                    timestampInMillis);

            detector.reportAccident(timestampInMillis,
                    ZDREventType.NearAccident,
                    gps,
                    evidence);
        }
    }

}
