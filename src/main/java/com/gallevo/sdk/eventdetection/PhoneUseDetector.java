/*
 * Detects phone handling during a drive from gyroscope rotation about the x and y axes. Each
 * motion sample's two axes are filtered, made absolute and zeroed below a squash limit, then
 * combined into one magnitude. That magnitude goes into a sliding window whose spike count is
 * updated as samples enter and leave. Too many spikes start a PhoneUse event that is broadcast at
 * once; once spikes drop, a backoff period must pass before the event is finished, and spikes that
 * return within it cancel the backoff. onStop closes any open event.
 */
package com.gallevo.sdk.eventdetection;

import android.support.v4.content.LocalBroadcastManager;

import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.database.DataPointDatabaseHelper;
import com.gallevo.sdk.eventdetection.filter.ButterworthFilter;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.tripdetection.PowerModeSettings;

import java.util.ArrayList;
import java.util.Date;

public class PhoneUseDetector extends EventDetector {

    private ButterworthFilter xFilter;
    private ButterworthFilter yFilter;

    /**
     * Counts the samples in recentSamples whose magnitude exceeds the spike threshold, kept in
     * step as samples enter and leave the window.
     */
    private int spikeCount = 0;
    private ArrayList<MagnitudeSample> recentSamples = new ArrayList<MagnitudeSample>();
    /**
     * -1 in eventStartTime means no event is open, and -1 in backoffStartTime means no backoff is
     * running.
     */
    private long eventStartTime = -1;
    private long backoffStartTime = -1;

    private static String phoneUseMessage = "Phone use during drive detected";

    public PhoneUseDetector(DataPointDatabaseHelper eventStore, LocalBroadcastManager broadcastManager) {
        super(eventStore, broadcastManager);
        xFilter = new ButterworthFilter();
        yFilter = new ButterworthFilter();
    }

    final class MagnitudeSample {
        long timestamp;
        double magnitude;

        public MagnitudeSample(long timestamp, double magnitude) {
            this.timestamp = timestamp;
            this.magnitude = magnitude;
        }
    }

    /**
     * Example: with a limit of 0.5, a value of 0.3 becomes 0 and 0.7 is returned unchanged.
     */
    private static double squash(double value) {
        if (value < ApplicationSettings.sharedInstance.getPhoneUseSquashLimit()) {
            return 0.0;
        }
        return value;
    }

    @Override
    protected final void onMotion(Motion motion) {
        // Locks on the class object, so onMotion calls on separate instances also run one at a
        // time.
        synchronized (PhoneUseDetector.class) {
            double filteredGyroscopeX = Math.abs(xFilter.filter(motion.gyroscopeX));
            double filteredGyroscopeY = Math.abs(yFilter.filter(motion.gyroscopeY));

            filteredGyroscopeX = PhoneUseDetector.squash(filteredGyroscopeX);
            filteredGyroscopeY = PhoneUseDetector.squash(filteredGyroscopeY);
            // Takes the Euclidean magnitude: after squashing, axes of 3 and 4 give 5, and two
            // squashed axes give 0.
            double sample = Math.sqrt(filteredGyroscopeX * filteredGyroscopeX + filteredGyroscopeY * filteredGyroscopeY);

            final MagnitudeSample magnitudeSample = new MagnitudeSample(motion.timestamp, sample);

            recentSamples.add(magnitudeSample);

            if (sample > ApplicationSettings.sharedInstance.getPhoneUseSpikeThreshold()) {
                spikeCount++;
            }

            // Drops the oldest sample once the window is over the retained size, taking it out of
            // spikeCount first if it was a spike; at most one sample goes per call.
            if (recentSamples.size() > ApplicationSettings.sharedInstance.getPhoneUseAccHistoryToRetain()) {
                MagnitudeSample oldestSample = recentSamples.get(0);

                if (oldestSample.magnitude > ApplicationSettings.sharedInstance.getPhoneUseSpikeThreshold()) {
                    spikeCount--;
                }

                recentSamples.remove(0);
            }

            long currentTimeMilliSeconds = new Date().getTime();

            if (spikeCount > ApplicationSettings.sharedInstance.getPhoneUseNumSpikesNeeded()) {
                if (eventStartTime == -1) {
                    // The event is backdated to the oldest sample still in the window.
                    eventStartTime = recentSamples.get(0).timestamp;
                    backoffStartTime = -1;
                    super.startEvent(ZDREventType.PhoneUse, eventStartTime, phoneUseMessage, "{}",
                                     true);
                } else if (backoffStartTime != -1) {
                    long timeDelta = currentTimeMilliSeconds - backoffStartTime;
                    double timeDeltaInSecs = timeDelta / 1000.0;
                    if (timeDeltaInSecs < ApplicationSettings.sharedInstance.getPhoneUseEventBackoffTimeSeconds()) {
                        backoffStartTime = -1;
                    }
                }
            } else if (eventStartTime != -1) {
                if (backoffStartTime == -1) {
                    // The backoff begins at this sample's timestamp, and later samples compare it
                    // against the current wall-clock time.
                    backoffStartTime = motion.timestamp;
                } else {
                    long timeDelta = currentTimeMilliSeconds - backoffStartTime;
                    double timeDeltaInSecs = timeDelta / 1000.0;

                    if (timeDeltaInSecs > ApplicationSettings.sharedInstance.getPhoneUseEventBackoffTimeSeconds()) {
                        // The event ends at the moment the spikes dropped, not when the backoff
                        // ran out.
                        super.finishEvent(backoffStartTime);

                        backoffStartTime = -1;
                        eventStartTime = -1;
                    }
                }
            }
        }
    }

    @Override
    protected final void onGps(GPS gps) {

    }

    @Override
    protected final void onPowerMode(PowerModeSettings powerMode) {

    }

    @Override
    protected final void onStop(long timestamp) {
        // Only an open event is finished, at the stop timestamp, and both markers are then reset.
        if (eventStartTime != -1) {
            super.finishEvent(timestamp);

            eventStartTime  = -1;
            backoffStartTime = -1;
        }
    }
}
