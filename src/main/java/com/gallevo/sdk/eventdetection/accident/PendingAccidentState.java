package com.gallevo.sdk.eventdetection.accident;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.eventdetection.AccidentDetector;
import com.gallevo.sdk.eventdetection.filter.MedianFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * This state indicates that we have detected a candidate trigger motion event and now we are
 * waiting for a fixed interval of time to pass to make the final decision on the accident.
 */
public final class PendingAccidentState extends DetectionState {

    /**
     * staticSince is 0 while moving; otherwise it holds the time of the first GPS at 2 m/s or
     * less.
     */
    private long startTime;
    private long staticSince;
    private GPS startGps;

    public PendingAccidentState(AccidentDetector detector,
                         AccidentConfig config,
                         long startTime,
                         GPS startGps) {
        super(detector, config);
        this.startTime = startTime;
        this.startGps = startGps;
    }

    // Implement interface methods.

    @Override
    public final DetectionState onMotion(Motion motion) {
        // We are more interested in GPS updates here and we can safely ignore the Motion updates.
        // Cancel the pending trip if we have not become static within the trip window.
        if (!isWithinTripWindow(motion.timestamp)) {
            return new MonitoringState(getDetector(), config);
        }
        return this;
    }

    @Override
    public final DetectionState onGps(GPS gps) {
        // Cancel the pending trip if we have not become static within the trip window.
        if (!isWithinTripWindow(gps.timestamp)) {
            return new MonitoringState(getDetector(), config);
        }

        // Speeds above 2 m/s reset stasis, so one fast fix restarts the 60 s count.
        if (gps.rawSpeed > 2.0) {
            staticSince = 0;
        } else if (staticSince <= 0) {
            // on this state transition from moving to stationary.
            staticSince = gps.timestamp;
        } else if ((gps.timestamp - staticSince) >= 60000L) {
            // A low speed before the trigger is only reported as a near accident.
            if (startGps.rawSpeed < config.getMaxPreSpeedMps()) {
                String evidence = new StringBuilder()
                        .append("Low max pre speed ")
                        .append(startGps.rawSpeed)
                        .toString();
                reportNearAccident(startTime, startGps, evidence);
            } else {
                GPS stasisStateGps = averageLocation(staticSince, gps.timestamp);
                evaluateAccidentVotes(stasisStateGps);
            }

            return new MonitoringState(getDetector(), config);
        }
        // We dont change state, since we are expecting more GPS updates.
        return this;
    }

    @Override
    public final DetectionState onTimeout(long timeInMillis) {
        // If we have been static for long enough, evaluate the accident; otherwise
        // report a near accident.

        if (staticSince > 0 && (timeInMillis - staticSince) > 10000L) {
            GPS stasisStateGps = averageLocation(staticSince, timeInMillis);
            evaluateAccidentVotes(stasisStateGps);
        } else {
            reportNearAccident(startTime,
                    startGps,
                    "Trip ended before isUserStatic could be determined");
        }
        return new MonitoringState(getDetector(), config);
    }

    /**
     * True for the first 60 s after the trigger, and always once stasis has begun.
     */
    private boolean isWithinTripWindow(long timeInMillis) {
        long diffInMillis = timeInMillis - startTime;
        // If trip window is already completed and we have not become static,
        // we should cancel the trip and return back to the monitoring state.
        if (diffInMillis < 60000L || staticSince > 0) {
            return true;
        }
        return false;
    }

    private void evaluateAccidentVotes(GPS stasisStateGps) {
        /***
         * Accident Model Heuristic
         *
         * Score = GCel + FF + MI + SD
         *
         * GCel = deceleration
         * FF = Free fall
         * MI = Motion interruption
         * SD = Stop distance
         *
         * Accident: 2 < Score.
         * Else: Near accident.
         */


        // Compute Voting factors.

        // Voting factor: GCel.
        double maxDeceleration = computeMaxDeceleration();
        double gcge = computeGCel(maxDeceleration);

        // Voting factor: FF.
        double ff = computeFreeFall();

        // Voting factor: MI.
        double mi = computeMotionInterruption();

        // Voting factor: SD.
        double sd = computeSD(stasisStateGps);

        double accidentVotes = gcge + ff + mi + sd;

        String log = String.format("Voting. T:%.2f, GCel:%.2f, FF:%.2f, MI:%.2f, SD:%.2f",
                accidentVotes, gcge, ff, mi, sd);

        // Final vote: If score is more than 2, then it is an accident.
        if (accidentVotes > 3.0) {
            reportAccident(startTime, log);
        } else if (accidentVotes > 2.0
                && accidentVotes <= 3.0) {
            reportAccident(startTime, log);
        } else {
            reportNearAccident(startTime, startGps, log);
        }
    }

    /**
     * Returns the largest drop rate between smoothed speeds, in m/s per whole second, or -1 when
     * fewer than 3 fixes fall in the window from -5 s to +10 s around the trigger.
     */
    private double computeMaxDeceleration() {
        // Median-smoothed speeds around the trigger.
        List<GPS> gpsInWindow = getGpsInWindow(startTime - 5000L, startTime + 10000L);
        List<Double> speeds = new ArrayList<Double>();
        for (GPS gps : gpsInWindow) {
            speeds.add(gps.rawSpeed);
        }
        List<Double> smoothSpeeds = new MedianFilter().smooth(speeds);

        double maxDeceleration = -1.0;
        if (smoothSpeeds != null) {
            for (int i = 1; i < smoothSpeeds.size(); i++) {
                long prevSeconds = gpsInWindow.get(i - 1).timestamp / 1000L;
                long seconds = gpsInWindow.get(i).timestamp / 1000L;
                // Timestamps are truncated to whole seconds; pairs within the same second are
                // skipped to avoid dividing by zero.
                double timeDiff = seconds - prevSeconds;
                double speedDiff = smoothSpeeds.get(i) - smoothSpeeds.get(i - 1);
                if (prevSeconds != seconds && speedDiff <= 0.0) {
                    maxDeceleration = Math.max(maxDeceleration, Math.abs(speedDiff) / timeDiff);
                }
            }
        }
        return maxDeceleration;
    }

    private double computeGCel(double maxDeceleration) {
        // GCel is linear between the two limits. For example, at 20 m/s the upper limit is 7 minus
        // the deceleration and the lower limit is 5.5 minus it, so a deceleration of 6 gives 0.5 /
        // 1.5, about 0.33.
        double upperLimit = 5.0 + startGps.rawSpeed * 0.1 - maxDeceleration;
        double lowerLimit = 2.3 + startGps.rawSpeed * 0.16 - maxDeceleration;

        // Scale it in the range [0,1].
        double gcel;
        if (0 > upperLimit) {
            gcel = 1;
        } else if (0 < lowerLimit) {
            gcel = 0;
        } else {
            gcel = -lowerLimit / (upperLimit - lowerLimit);
        }

        return gcel;
    }

    private double computeFreeFall() {
        double ff;
        // Uses the last 500 ms before the trigger. Readings are in g: z is measured away from 1 g,
        // and xy as its magnitude.
        List<Motion> motions = getMotionsInWindow(startTime - 500, startTime);
        double[] xdiff = new double[motions.size()];
        double[] zdiff = new double[motions.size()];
        for (int i = 0; i < motions.size(); i++) {
            Motion motion = motions.get(i);
            zdiff[i] = Math.abs(motion.accelerationZ / 9.81 - 1);
            xdiff[i] = motion.accelerationXYMagnitude() / 9.81;
        }

        // The window holds a fifth of the samples. With fewer than 5 samples it is 0.
        int windowSize = zdiff.length / 5;
        double fft = 0.5;

        // Binary search for z-axis freefall.
        double lowerBound = 0, upperBound = 1;
        // Five halvings of [0,1] find the smallest threshold that holds a dominant window, to
        // within 1/32.
        for (int i = 0; i < 5; i++) {
            if (hasDominantWindow(zdiff, zdiff.length, 0.8, fft, windowSize)) {
                upperBound = fft;
            } else {
                lowerBound = fft;
            }

            fft = (lowerBound + upperBound) / 2;
        }

        double ff2 = fft;

        // Binary search for xy-axis freefall.
        lowerBound = 0;
        upperBound = 1;
        fft = 0.5; // Reset for xy-axis.
        for (int i = 0; i < 5; i++) {
            if (hasDominantWindow(xdiff, xdiff.length, 0.6, fft, windowSize)) {
                upperBound = fft;
                fft = (lowerBound + fft) / 2;
            } else {
                lowerBound = fft;
                fft = (upperBound + fft) / 2;
            }
        }

        // Take the smaller of both thresholds.
        ff2 = Math.min(ff2, fft);

        // Quadratic fit for the free-fall component.
        ff = 0.13 + ff2 * 1.51 - 0.68 * Math.pow(ff2, 2);

        return ff;
    }

    /**
     * True if some run from a start point, at least n long and ending anywhere up to m, has more
     * than alpha of its values below ff. The start point never reaches m - n.
     */
    private static boolean hasDominantWindow(double diff[], int m, double alpha, double ff, int n) {
        for (int start = 0; start < m - n; start++) {
            int success = 0, fail = 0;
            for (int i = start; i < m; i++) {
                if (diff[i] < ff) {
                    success++;
                } else {
                    fail++;
                }
                if (i - start >= n - 1) {
                    double success_rate = (double) success / (success + fail);
                    if (success_rate > alpha) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private double computeMotionInterruption() {
        double mi = 0.0;

        // Motions at the trigger and right after it.
        List<Motion> beforeMotions = getMotionsInWindow(startTime, startTime + 50);
        List<Motion> afterMotions = getMotionsInWindow(startTime + 50, startTime + 350);

        // Compute thresholds for the trigger data.
        List<Double> beforeThrList = new ArrayList<Double>();

        for (Motion motion : beforeMotions) {
            beforeThrList.add(motion.accelerationXYMagnitude() / 9.81);
        }

        // With no motions in the first 50 ms, median reads index 0 of an empty list and throws.
        double BT = MedianFilter.median(beforeThrList);

        mi = Math.min(1, Math.max(0, BT - 0.88));

        int acount = 0;
        for (Motion motion : afterMotions) {
            if ((motion.accelerationXYMagnitude() / 9.81) > 1)
                acount++;
        }

        // An empty after-window divides by zero, which gives NaN.
        double TT = (double) acount / afterMotions.size();
        // Scaled so the fraction of samples above 1 g maps to [0,1], reaching 1 at about 13.3%.
        double mit = Math.min(1, Math.max(0, (TT - 0.083) * 20));

        mi += mit;
        mi /= 2;

        return mi;
    }

    private double computeSD(GPS gps) {
        // Stop distance component.
        double accSpeed = startGps.rawSpeed;
        // At 20 m/s the threshold is about 32 m. SD is 1 inside the threshold and decays
        // exponentially to about e^-6.8 as the distance nears 500 m; it is 0 beyond 500 m.
        double threshold = 0.08013 * Math.pow(accSpeed, 2);
        double stopDist = gps.distanceFrom(startGps);
        double sd = 0.0;

        if (stopDist < threshold) {
            sd = 1.0;
        } else if (stopDist >= threshold && stopDist < 500.0) {
            sd = Math.exp(6.8 * (threshold - stopDist) / (500.0 - threshold));
        }

        return sd;
    }

    /**
     * The median of the coordinates in the window. Only latitude and longitude are set on the
     * result.
     */
    private GPS averageLocation(long startTimeInMillis, long endTimeInMillis) {
        List<GPS> gpsInWindow = getGpsInWindow(startTimeInMillis, endTimeInMillis);
        List<Double> latitudes = new ArrayList<Double>();
        List<Double> longitudes = new ArrayList<Double>();
        for (GPS gps: gpsInWindow) {
            latitudes.add(gps.latitude);
            longitudes.add(gps.longitude);
        }
        GPS result = new GPS();
        result.latitude = MedianFilter.median(latitudes);
        result.longitude = MedianFilter.median(longitudes);
        return result;
    }
}
