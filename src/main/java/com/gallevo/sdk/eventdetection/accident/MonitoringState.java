package com.gallevo.sdk.eventdetection.accident;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.eventdetection.AccidentDetector;

import java.util.Iterator;

/**
 * The Monitoring State is capable of processing each incoming Motion update and GPS update.
 * This state exits out only when a Motion with abnormally high acceleration is
 * generated.
 */
public final class MonitoringState extends DetectionState {

    public MonitoringState(AccidentDetector detector, AccidentConfig config) {
        super(detector, config);
    }

    // Implement interface methods.

    @Override
    public final DetectionState onMotion(Motion motion) {
        // 39.24 is 4 × 9.81, meaning an xy acceleration above 4 g.
        if (motion.accelerationXYMagnitude() > 39.24) {
            // First GPS in the last 10 seconds, used as a fallback.
            GPS triggerGps = findFirstGpsInWindow(
                    motion.timestamp - 10000L,
                    motion.timestamp);

            // Extract the GPS which has the maximum speed in last window.
            GPS triggerPreGps = null;
            // The fastest GPS in the last 5 s becomes the pre-trigger fix. The buffer is newest
            // first, so this loop stops at older data.
            long startTime = motion.timestamp - 5000L;
            long endTime = motion.timestamp;
            long timeWindowInMillis = endTime - startTime;
            double maxRawSpeed = -1;
            Iterator<GPS> iterator = getDetector().getGpsBuffer().getPoints().iterator();
            while (iterator.hasNext()) {
                GPS gps = iterator.next();
                long gpsTime = gps.timestamp;
                long gpsToStartTimeDiffInMillis = gpsTime - startTime;
                // discard old data.
                if (gpsToStartTimeDiffInMillis < 0) {
                    break;
                }
                // ignore data out of time range.
                if (gpsToStartTimeDiffInMillis > timeWindowInMillis) {
                    continue;
                }
                if (gps.rawSpeed > maxRawSpeed) {
                    maxRawSpeed = gps.rawSpeed;
                    triggerPreGps = gps;
                }
            }

            // Falls back to the newest fix from the last 10 s when no fix falls in the 5 s window
            // or its speed is negative.
            triggerPreGps = (triggerPreGps == null || triggerPreGps.rawSpeed < 0) ?
                    triggerGps : triggerPreGps;

            // The pending state starts only when the pre-speed reaches at least the smaller of the
            // two configured limits.
            if (triggerPreGps != null
                    && !(triggerPreGps.rawSpeed < Math.min(config.getNearAccMaxPreSpeedMps(),
                    config.getMaxPreSpeedMps()))) {
                return new PendingAccidentState(getDetector(),
                        config,
                        motion.timestamp,
                        triggerPreGps);
            }
        }
        // Skip to next event.
        return this;
    }

    @Override
    public final DetectionState onGps(GPS gps) {
        // Do nothing.
        return this;
    }

    @Override
    public final DetectionState onTimeout(long timeInMillis) {
        // Do nothing.
        return this;
    }
}
