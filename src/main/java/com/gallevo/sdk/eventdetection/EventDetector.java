/*
 * Base class for detectors that listen for local broadcasts of motion points, GPS points and
 * power-mode changes and route them to abstract hooks. Each detector holds at most one open Event.
 * startEvent creates it, and saveEvent or finishEvent stamps its end, stores and flushes it,
 * broadcasts it and clears it. startEvent must therefore come before saveEvent or finishEvent, and
 * a second startEvent replaces an unfinished event without saving it.
 */
package com.gallevo.sdk.eventdetection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.database.DataPointDatabaseHelper;
import com.gallevo.sdk.thrift.ZDRDataCollectionPowerMode;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.tripdetection.PowerModeSettings;

public abstract class EventDetector extends BroadcastReceiver {

    protected DataPointDatabaseHelper eventStore = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the open event; it is null before startEvent and after each save.
     */
    private Event currentEvent = null;

    public EventDetector(DataPointDatabaseHelper eventStore,
                         LocalBroadcastManager broadcastManager) {
        this.eventStore = eventStore;
        this.broadcastManager = broadcastManager;
    }

    /**
     * Synchronized on the detector, so callbacks that arrive through broadcasts run one at a time
     * for each detector.
     */
    public synchronized void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("kNotificationNewMotionPoint")) {
            Motion motionPoint = intent.getParcelableExtra("kKeyNewPoint");
            if (motionPoint != null) {
                this.onMotion(motionPoint);
            }
        } else if (intent.getAction().equals("kNotificationNewGPSPoint")) {
            GPS gpsPoint = intent.getParcelableExtra("kKeyNewPoint");
            if (gpsPoint != null) {
                this.onGps(gpsPoint);
            }
        } else if (intent.getAction().equals("kNotificationPowerModeChange")) {
            // -1 is the default when the extra is missing, and such intents are ignored.
            int key = intent.getIntExtra("kKeyNewPoint", -1);
            if (-1 != key) {
               this.onPowerMode(new PowerModeSettings(ZDRDataCollectionPowerMode.findByValue(key)));
            }
        }
    }

    protected abstract void onMotion(Motion motion);
    protected abstract void onGps(GPS gps);
    protected abstract void onPowerMode(PowerModeSettings currentMode);

    // stop is called by the event dispatcher when event detection should be turned off
    // (and no further event callbacks will be called).
    protected abstract void onStop(long currentTimestamp);

    /**
     * Reads currentEvent without a null check, so a startEvent must come first.
     */
    protected final void saveEvent(String eventInfo, long timeStamp, Bundle broadcastInfo) {
        currentEvent.timestampEnd = timeStamp;
        // Null or empty info keeps the data that startEvent set.
        if (eventInfo != null && !"".equals(eventInfo)) {
            currentEvent.data = eventInfo;
        }

        eventStore.saveEvent(currentEvent);
        eventStore.flushIfNeeded(true);

        // dispatch a broadcast. Put the event in and additional bundle we pass.
        this.broadcastEvent(broadcastInfo);
        // Cleared only after the broadcast, because broadcastEvent reads currentEvent.
        currentEvent = null;
    }

    protected final void finishEvent(long timestamp) {
        saveEvent(null, timestamp, null);
    }

    protected final void startEvent(ZDREventType eventType, long timestamp,
                                    String eventMessage, String data, boolean shouldBroadcast) {
        String eventData = data;

        // Null or empty data becomes "{}", so an event's data is never null or empty.
        if (eventData == null || "".equals(eventData)) {
            eventData = "{}";
        }

        currentEvent = new Event();
        currentEvent.eventType = eventType;
        currentEvent.timestamp = timestamp;
        currentEvent.message = eventMessage;
        currentEvent.data = eventData;

        // When true, the event is broadcast here and again when it is saved.
        if(shouldBroadcast) {
            this.broadcastEvent(null);
        }
    }

    private void broadcastEvent(Parcelable broadcastInfo) {

        // The action is "com.gallevo.sdk." plus the event type name, e.g.
        // "com.gallevo.sdk.HardBrake".
        String action = EventDispatcher.getEventAction(currentEvent.eventType);
        Bundle broadcastBundle = new Bundle();
        // The event travels under "kNotificationEvent", and extra info goes under
        // "kEventNotificationInfoBundle" only when given.
        broadcastBundle.putParcelable("kNotificationEvent", currentEvent);
        if (broadcastInfo != null) {
            broadcastBundle.putParcelable("kEventNotificationInfoBundle", broadcastInfo);
        }

        broadcastManager.sendBroadcast(new Intent(action).putExtras(broadcastBundle));
    }
}
