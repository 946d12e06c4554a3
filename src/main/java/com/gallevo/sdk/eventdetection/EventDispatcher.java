/*
 * Creates the event detectors and connects them to the app's LocalBroadcastManager. start rebuilds
 * the list with the acceleration, phone-use and data-collection-state detectors. It adds an
 * accident detector, configured from the "accident_detection" service settings, only when
 * AccidentDetector.isSupported passes, and registers each detector for the motion, GPS and
 * power-mode actions. stop gives each detector its onStop call, then unregisters it and empties
 * the list.
 */
package com.gallevo.sdk.eventdetection;

import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.gallevo.sdk.data.SessionInfo;
import com.gallevo.sdk.database.DataPointDatabaseHelper;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.utilities.ServiceConfig;

import java.util.ArrayList;

import org.json.JSONObject;

public final class EventDispatcher {

    private Context context;
    private LocalBroadcastManager broadcastManager;
    private DataPointDatabaseHelper eventStore;

    private ArrayList<EventDetector> detectors;

    public EventDispatcher(Context context, DataPointDatabaseHelper eventStore) {
        this.context = context;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.detectors = new ArrayList<>();
        this.eventStore = eventStore;
    }

    /**
     * EventDetector names each event broadcast with this string, and listeners must filter on the
     * same string to receive it.
     */
    public static String getEventAction(ZDREventType eventType) {
        return "com.gallevo.sdk." + eventType.name();
    }

    public synchronized final void start() {
        // initialize and start all the registered detectors..
        this.detectors.clear();

        ServiceConfig settings = SessionInfo.instance.getSettings();

        AccelerationDetector accelDetector = new AccelerationDetector(this.eventStore,
                this.broadcastManager);
        this.detectors.add(accelDetector);


        PhoneUseDetector phoneUseDetector = new PhoneUseDetector(this.eventStore,
                this.broadcastManager);
        this.detectors.add(phoneUseDetector);

        DataCollectionStateDetector dataCollectionStateDetector =
                new DataCollectionStateDetector(this.eventStore, this.broadcastManager);
        this.detectors.add(dataCollectionStateDetector);

        // The sensor check queries the SensorManager each time start runs.
        if (AccidentDetector.isSupported(context)) {
            JSONObject settingsJSON = settings.getServiceSettings("accident_detection");
            this.detectors.add(new AccidentDetector(context, this.eventStore, this.broadcastManager, settingsJSON));
        }

        // register all detectors to get events..
        for (EventDetector detector : this.detectors) {
            // Three separate filters register the same receiver, and onReceive tells the actions
            // apart by their strings.
            broadcastManager.registerReceiver(detector, new IntentFilter("kNotificationNewMotionPoint"));
            broadcastManager.registerReceiver(detector, new IntentFilter("kNotificationNewGPSPoint"));
            broadcastManager.registerReceiver(detector, new IntentFilter("kNotificationPowerModeChange"));
        }
    }

    public synchronized final void stop(long stopTimeStamp) {
        for(EventDetector edt : this.detectors) {
            // onStop runs before unregistering, so a detector can finish and broadcast any open
            // event before it stops getting points.
            edt.onStop(stopTimeStamp);
            this.broadcastManager.unregisterReceiver(edt);
        }
        this.detectors.clear();
    }
}
