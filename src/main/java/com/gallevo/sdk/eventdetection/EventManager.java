/*
 * Runs the event detectors for a trip. Starting creates celeration, phone-use and speeding
 * detectors that share one data store and one local broadcast manager, and registers each for the
 * new-motion-point and new-GPS-point broadcasts. Stopping ends each detector's trip, unregisters
 * it and empties the list. Both methods are synchronized on the manager, so they never interleave.
 */
package com.gallevo.sdk.eventdetection;

import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.gallevo.sdk.database.CentralDataStore;
import com.gallevo.sdk.thrift.ZDREventType;

import java.util.ArrayList;

public class EventManager {
  private CentralDataStore dataStore;
  private LocalBroadcastManager broadcastManager;
  private ArrayList<EventDetector> activeEventDetectors;

  public static String getBroadcastIntentActionForEvent(ZDREventType eventType) {
    // The action is the package prefix plus the enum name, e.g. "com.gallevo.sdk.HardBrake".
    return "com.gallevo.sdk." + eventType.name();
  }

  public EventManager(Context context, CentralDataStore dataStore) {
    broadcastManager = LocalBroadcastManager.getInstance(context);
    activeEventDetectors = new ArrayList<EventDetector>();
    this.dataStore = dataStore;
  }

  synchronized public void startEventDetection() {
    // Each start builds new detector instances, so their state, such as speed streaks, begins
    // empty.
    activeEventDetectors.clear();
    activeEventDetectors.add(new CelerationDetector(dataStore, broadcastManager));
    activeEventDetectors.add(new PhoneuseDetector(dataStore, broadcastManager));
    activeEventDetectors.add(new SpeedingDetector(dataStore, broadcastManager));
    for (EventDetector detector : activeEventDetectors) {
      broadcastManager.registerReceiver(detector, new IntentFilter(
          "kNotificationNewMotionPoint"));
      broadcastManager.registerReceiver(detector, new IntentFilter(
          "kNotificationNewGPSPoint"));
    }
    Log.d("GallevoSDKDebug", "Started Event Detection");
  }

  synchronized public void stopEventDetection() {
    for (EventDetector detector : activeEventDetectors) {
      // The trip is ended before unregistering so the detector can act on its final state; after
      // that it receives no more points.
      detector.processTripEnd();
      broadcastManager.unregisterReceiver(detector);
    }
    activeEventDetectors.clear();
  }
}
