/*
 * Holds the accident detector's two speed thresholds in metres per second, each kept at its
 * default unless the given JSON object has the matching key.
 */
package com.gallevo.sdk.eventdetection.accident;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the list of configuration parameters used by the accident detector.
 */
public final class AccidentConfig {

    private double maxPreSpeedMps = 9.0;
    private double nearAccMaxPreSpeedMps = 2.8;

    /**
     * If a present value cannot be read as a double, reading stops there, so a bad first key also
     * leaves the second at its default.
     */
    public AccidentConfig(JSONObject configJSON) {
        try {
            if (configJSON.has("max_pre_speed_mps")) {
                maxPreSpeedMps = configJSON.getDouble("max_pre_speed_mps");
            }
            if (configJSON.has("near_acc_max_pre_speed_mps")) {
                nearAccMaxPreSpeedMps = configJSON.getDouble("near_acc_max_pre_speed_mps");
            }
        } catch (JSONException e) {
            // Keep the values read so far.
        }
    }

    public final double getMaxPreSpeedMps() {
        return maxPreSpeedMps;
    }

    public final double getNearAccMaxPreSpeedMps() {
        return nearAccMaxPreSpeedMps;
    }
}
