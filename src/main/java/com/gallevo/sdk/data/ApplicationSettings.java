/*
 * Holds the SDK's tuning values, with their defaults, in one process-wide shared instance reached
 * through getSharedInstance. Most values have only getters, so they keep their defaults unless the
 * whole instance is replaced. Only uploadOnlyOnWifi and sqsQueueUrlPrefix can be changed in place.
 */
package com.gallevo.sdk.data;

public class ApplicationSettings {

    /**
     * Public and non-final, so it can be reassigned directly or through setSharedInstance. Callers
     * that cached the old object keep reading it.
     */
    public static ApplicationSettings sharedInstance = new ApplicationSettings();

    /**
     * 6 * 3600 = 21600 seconds, which is six hours.
     */
    private int killSwitchCheckPeriodSeconds = 6 * 3600;

    private int dataStorageDurationDays = 7;

    private boolean uploadOnlyOnWifi = false;

    /**
     * One hour between uploads.
     */
    private int uploadIntervalSeconds = 3600;

    private int accelerometerFrequency = 5;

    /**
     * A float literal widened to double, so the stored value is the float nearest to 2.2352, not
     * the exact decimal.
     */
    private double minSpeedForDriveMPS = 2.2352f; // 5 mph

    private int maxIdleTimeSeconds = 300; // 5 minutes

    private int activityRecognitionUpdateIntervalSeconds = 60; // 1 minute

    private int batteryUpdateIntervalSeconds = 300; // 5 minutes

    private double aggressiveAccelerationThresholdMPS2 = 1.0;

    private double hardBrakeThresholdMPS2 = -1.0;

    private double minSpeedChangeRequiredForCelerationEventMPS = 2.2088;

    /**
     * Half a second.
     */
    private int minTimeDurationForCelerationEventsMilliseconds = 500;

    private int phoneUseAccHistoryToRetain = 25;

    private int phoneUseEventBackoffTimeSeconds = 15;

    private double phoneUseSquashLimit = 0.5;
    // Number of spikes needed to detect phone usage.
    private int phoneUseNumSpikesNeeded = 10;
    /**
     * Zero by default. No setter exists, so it stays zero unless the shared instance is replaced.
     */
    private double phoneUseSpikeThreshold = 0;

    private boolean shouldTriggerUploadOnTripEnd = true;

    /**
     * The SQS queue URL is this prefix plus the queue name from the SDK key.
     */
    private String sqsQueueUrlPrefix = "https://us-west-2.queue.amazonaws.com/";

    public int getKillSwitchCheckPeriodSeconds() {
        return killSwitchCheckPeriodSeconds;
    }

    public int getDataStorageDurationDays() {
        return dataStorageDurationDays;
    }

    public int getAccelerometerFrequency() {
        return accelerometerFrequency;
    }

    public double getMinSpeedForDriveMPS() {
        return minSpeedForDriveMPS;
    }

    public int getMaxIdleTimeSeconds() {
        return maxIdleTimeSeconds;
    }

    public int getActivityRecognitionUpdateIntervalSeconds() {
        return activityRecognitionUpdateIntervalSeconds;
    }

    public int getBatteryUpdateIntervalSeconds() {
        return batteryUpdateIntervalSeconds;
    }

    public double getAggressiveAccelerationThresholdMPS2() {
        return aggressiveAccelerationThresholdMPS2;
    }

    public double getHardBrakeThresholdMPS2() {
        return hardBrakeThresholdMPS2;
    }

    public double getMinSpeedChangeRequiredForCelerationEventMPS() {
        return minSpeedChangeRequiredForCelerationEventMPS;
    }

    public int getMinTimeDurationForCelerationEventsMilliseconds() {
        return minTimeDurationForCelerationEventsMilliseconds;
    }

    public int getPhoneUseAccHistoryToRetain() {
        return phoneUseAccHistoryToRetain;
    }

    public int getPhoneUseEventBackoffTimeSeconds() {
        return phoneUseEventBackoffTimeSeconds;
    }

    public double getPhoneUseSquashLimit() {
        return phoneUseSquashLimit;
    }

    public int getPhoneUseNumSpikesNeeded() {
        return phoneUseNumSpikesNeeded;
    }

    public double getPhoneUseSpikeThreshold() {
        return phoneUseSpikeThreshold;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean getShouldTriggerUploadOnTripEnd() {
        return shouldTriggerUploadOnTripEnd;
    }

    /**
     * Changes only this instance. If the shared instance is later replaced, the new object carries
     * its own value.
     */
    public void setUploadOnlyOnWifi(boolean uploadOnlyOnWifi) {
        this.uploadOnlyOnWifi = uploadOnlyOnWifi;
    }

    public boolean isUploadOnlyOnWifi() {
        return uploadOnlyOnWifi;
    }

    public int getUploadIntervalSeconds() {
        return uploadIntervalSeconds;
    }

    public String getSqsQueueUrlPrefix() {
        return sqsQueueUrlPrefix;
    }

    /**
     * Stored as given, with no check.
     */
    public void setSqsQueueUrlPrefix(String sqsQueueUrlPrefix) {
        this.sqsQueueUrlPrefix = sqsQueueUrlPrefix;
    }

    public static ApplicationSettings getSharedInstance() {
        return sharedInstance;
    }

    /**
     * Replaces the object that every later getSharedInstance call returns. References obtained
     * earlier are unaffected and keep their own values.
     */
    public static void setSharedInstance(ApplicationSettings sharedInstance) {
        ApplicationSettings.sharedInstance = sharedInstance;
    }
}
