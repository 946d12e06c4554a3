/*
 * Stores an activity-recognition result as a timestamp plus a JSON string of type and confidence
 * pairs.
 */
package com.gallevo.sdk.data;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class RecognizedActivity extends DataPoint {

    public String activity;

    @Override
    public boolean equals(Object that) {
        if (that instanceof RecognizedActivity) {
            if (super.equals(that)) {
                RecognizedActivity recognizedActivity = (RecognizedActivity)that;
                // activity must be non-null on this instance before equals or hashCode is called,
                // since both call methods on it.
                if (activity.equals(recognizedActivity.activity)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Holds only the two ints that Gson writes for each detected activity.
     */
    static class DetectedActivityProxy {
        public int type;
        public int confidence;
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ activity.hashCode();
    }

    @Override
    public int uploadSizeBytes() {
        return 120;
    }

    /**
     * Copies each probable activity into a proxy in the order returned, serializes the list with
     * Gson, and stamps the result's time on it. For example, type 3 at 60 and type 0 at 40 give
     * [{"type":3,"confidence":60},{"type":0,"confidence":40}]. An empty list gives [].
     */
    public static RecognizedActivity fromActivityRecognitionResult(ActivityRecognitionResult result) {
        List<DetectedActivityProxy> proxySet = new ArrayList<>();
        for (DetectedActivity detectedActivity : result.getProbableActivities()) {
            DetectedActivityProxy proxy = new DetectedActivityProxy();
            proxy.type = detectedActivity.getType();
            proxy.confidence = detectedActivity.getConfidence();
            proxySet.add(proxy);
        }

        Gson json = new Gson();
        String serializedActivity = json.toJson(proxySet);

        RecognizedActivity recognizedActivity = new RecognizedActivity();

        recognizedActivity.timestamp = result.getTime();
        recognizedActivity.activity = serializedActivity;

        return recognizedActivity;
    }
}
