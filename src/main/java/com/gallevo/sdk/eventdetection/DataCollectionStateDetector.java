/*
 * Records the data-collection power mode as a DataCollectionState event that stays open until the
 * next power-mode change or stop. Each change closes the open event, then starts a new one that
 * holds the mode's value and carries a wall-clock timestamp.
 */
package com.gallevo.sdk.eventdetection;

import android.support.v4.content.LocalBroadcastManager;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.database.DataPointDatabaseHelper;
import com.gallevo.sdk.thrift.ZDREventType;
import com.gallevo.sdk.tripdetection.PowerModeSettings;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataCollectionStateDetector extends EventDetector {
    /**
     * Set on the first power-mode change and never cleared, so every later change or stop calls
     * finishEvent.
     */
    private boolean stateSent = false;

    public DataCollectionStateDetector(DataPointDatabaseHelper eventStore, LocalBroadcastManager manager) {
        super(eventStore, manager);
    }

    @Override
    protected final void onMotion(Motion motion) {

    }

    @Override
    protected final void onGps(GPS gps) {

    }

    @Override
    protected final void onPowerMode(PowerModeSettings powerModeSettings) {
        // ensure that there is no event in progress
        finishIfStateSent(new Date().getTime());

        String eventData = null;
        // If building the JSON fails, eventData stays null and startEvent falls back to "{}".
        try {
            eventData = new JSONObject().put("data_collection_state",
                    powerModeSettings.getPowerMode().getValue()).toString();
        } catch (JSONException ex) {}

        // The event is not broadcast here; the broadcast comes when it is finished.
        super.startEvent(ZDREventType.DataCollectionState, new Date().getTime(), "", eventData, false);
        stateSent = true;
    }

    @Override
    protected final void onStop(long stopTimeStamp) {
        finishIfStateSent(stopTimeStamp);
    }

    private void finishIfStateSent(long timeStamp) {
        if (stateSent) {
            super.finishEvent(timeStamp);
        }
    }
}
