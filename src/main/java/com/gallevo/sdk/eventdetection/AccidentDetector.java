/*
 * Detects accidents by feeding GPS points and motion samples into a replaceable DetectionState
 * object that starts as a MonitoringState. GPS points are thinned, buffered and counted, and only
 * after ten points above a speed cutoff does the MotionSensor start and GPS begin reaching the
 * state object. Motion from that sensor arrives through processMotion, is buffered and is passed
 * on. Each state call returns the state to use next. reportAccident saves nearby motion samples,
 * builds a JSON description, then records and broadcasts the event. After onStop the tracker is
 * null and all further input is dropped.
 */
package com.gallevo.sdk.eventdetection;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.SessionInfo;
import com.gallevo.sdk.database.DataPointDatabaseHelper;
import com.gallevo.sdk.eventdetection.accident.AccidentConfig;
import com.gallevo.sdk.eventdetection.accident.DetectionState;
import com.gallevo.sdk.eventdetection.accident.MonitoringState;
import com.gallevo.sdk.manager.MotionSensor;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.tripdetection.PowerModeSettings;
import com.gallevo.sdk.utilities.DataPointBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccidentDetector extends EventDetector {

    private MotionSensor motionSampler;
    /**
     * Both buffers are filled through addSorted and exposed through the getters below.
     */
    private DataPointBuffer<Motion> motionBuffer = new DataPointBuffer<>();
    private DataPointBuffer<GPS> gpsBuffer = new DataPointBuffer<>();
    private DetectionState accidentTracker;
    /**
     * Counts GPS points seen above the speed cutoff; it is never reset, so once it reaches 10 the
     * gate stays open for the life of this detector.
     */
    private int speedCount = 0;

    /**
     * Uses double-brace initialization: an anonymous ArrayList subclass whose initializer adds the
     * three sensor types.
     */
    private static List<Integer> requiredSensorTypes = new ArrayList<Integer>() {{
        add(Sensor.TYPE_ACCELEROMETER);
        add(Sensor.TYPE_LINEAR_ACCELERATION);
        add(Sensor.TYPE_GRAVITY);
    }};

    public static boolean isSupported(Context context) {
        // the accident detector is only used on devices that have all required sensors
        // and an accelerometer range of at least 39.2 m/s^2 (4 g)
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (Integer requiredSensorType : requiredSensorTypes) {
            if (null == sensorManager.getDefaultSensor(requiredSensorType)) {
                return false;
            }
        }

        // This line is reached only when all three sensors exist, so getDefaultSensor for the
        // accelerometer is non-null here.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER).getMaximumRange() <
            39.2) return false;

        return true;
    }

    private JSONObject settings;

    public AccidentDetector(final Context context, DataPointDatabaseHelper eventStore,
                            LocalBroadcastManager broadcastManager, JSONObject settings) {
        super(eventStore, broadcastManager);

        // Motion from the dedicated sensor takes this path instead of the broadcast onMotion
        // callback.
        MotionSensor.MotionListener motionListener = new MotionSensor.MotionListener() {
            @Override
            public final void onMotion(Motion motion) {
                processMotion(motion);
            }
        };
        motionSampler = new MotionSensor(context, motionListener, 100);
        this.settings = settings;
        accidentTracker = new MonitoringState(this, new AccidentConfig(settings));
    }

    /**
     * Returns the live buffer object, not a copy; the lock covers only the return.
     */
    public final synchronized DataPointBuffer<GPS> getGpsBuffer() {
        return gpsBuffer;
    }

    public final synchronized DataPointBuffer<Motion> getMotionBuffer() {
        return motionBuffer;
    }

    /**
     * Does nothing once onStop has cleared the tracker.
     */
    public final synchronized void reportAccident(long timestamp, ZDREventType eventType,
                                                  GPS gpsPoint, String reason) {
        if (this.accidentTracker == null) {
            return;
        }

        // Save the buffered motion points within ten seconds of the accident
        LinkedList<Motion> buffer = motionBuffer.getPoints();
        // Walks backwards from the newest sample; the time check works both ways, so samples up to
        // 10 s before or after the timestamp are saved.
        for (ListIterator<Motion> iterator = buffer.listIterator(buffer.size());
                iterator.hasPrevious(); ) {
            Motion motionPoint = iterator.previous();
            if (Math.abs(timestamp - motionPoint.timestamp) <= 10 * 1000) {
                AccidentMotion accidentMotion = new AccidentMotion(motionPoint);
                eventStore.saveAccidentMotion(accidentMotion);
            }
        }

        Map<String, Object> accidentPoint = new HashMap<String, Object>();
        LocationPoint gps = null;
        if (gpsPoint != null) {
            gps = new LocationPoint(gpsPoint.latitude, gpsPoint.longitude);
        }
        String userName = SessionInfo.instance.getUserName();
        String deviceId = SessionInfo.instance.getDeviceId();
        // Gson leaves out the null ones.
        accidentPoint.put("gps", gps);
        accidentPoint.put("userName", userName);
        accidentPoint.put("deviceId", deviceId);

        Gson gson = new Gson();
        String jsonString = gson.toJson(accidentPoint);
        // If JSON parsing fails, data stays null and saveEvent keeps the "{}" that startEvent set.
        String data = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // Settings and reason are added only when settings were supplied; otherwise the reason
            // is dropped too.
            if (settings != null) {
                jsonObject.put("settings", settings);
                jsonObject.put("reason", reason);
            }
            data = jsonObject.toString();

        } catch (JSONException e) {
        }

        // The event opens with no message and no broadcast; the saveEvent call just below closes
        // it at the same timestamp and broadcasts it once, with the bundle.
        this.startEvent(eventType, timestamp, null, null, false);

        Bundle bundle = new Bundle();
        // The bundle carries the Gson string, which has no settings or reason fields.
        bundle.putString("kEventBundleKeyAccidentInfoJSON", jsonString);
        saveEvent(data, timestamp, bundle);
    }

    /**
     * The sample is buffered before the tracker sees it, so a state that reacts to this sample can
     * already find it in the buffer.
     */
    protected final synchronized void processMotion(Motion motion) {
        if (accidentTracker != null) {
            motionBuffer.addSorted(motion);
            accidentTracker = accidentTracker.onMotion(motion);
        }
    }

    @Override
    protected final void onMotion(Motion motion) {
        // Ignore the motion point here and only process it once the speed is more than 30 mph
    }

    @Override
    protected final synchronized void onGps(GPS gps) {
        if (gps.rawSpeed < 0 || accidentTracker == null) return;

        try {
            // A point closer than 500 ms to the buffer's first point is dropped; an empty buffer
            // makes getFirst throw, and that is caught, so the first point is always kept.
            LinkedList<GPS> buffer = gpsBuffer.getPoints();
            GPS lastPoint = buffer.getFirst();
            if (gps.timestamp - lastPoint.timestamp < 500) return;
        } catch (NoSuchElementException ex) {};

        gpsBuffer.addSorted(gps);

        // GPS points are buffered but not passed to the tracker until ten points with rawSpeed
        // above 13.4112 have been counted; the tenth such point itself still returns here.
        if (speedCount < 10) {
            if (gps.rawSpeed > 13.4112) {
                speedCount++;
            }
            return;
        }

        // The sampler starts on the first point that gets past the gate, so no motion samples are
        // collected before then.
        if (!motionSampler.isRunning()) {
            motionSampler.start();
        }
        accidentTracker = accidentTracker.onGps(gps);
    }

    @Override
    protected final void onPowerMode(PowerModeSettings powerModeSettings) {

    }

    @Override
    protected final synchronized void onStop(long timestamp) {
        // The return value of onTimeout is ignored, and the tracker is then cleared so any late
        // motion or GPS callbacks do nothing.
        motionSampler.stop();
        if (accidentTracker != null) {
            accidentTracker.onTimeout(timestamp);
        }
        accidentTracker = null;
    }
}
