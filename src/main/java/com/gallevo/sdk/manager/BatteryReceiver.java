package com.gallevo.sdk.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gallevo.sdk.TripManager;

/**
 * Receives power status related intents from the system.
 */
public final class BatteryReceiver extends BroadcastReceiver {

    private TripManager listener;

    public BatteryReceiver(TripManager listener) {
        this.listener = listener;
    }

    /**
     * Forwards power status intents to the listener.
     *
     * @param context Required by the receiver
     * @param intent  Required by the receiver
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only handle actions from our filter
        if (getIntentFilter().hasAction(intent.getAction())) {
            // Only the four actions from getIntentFilter reach the listener, even if the receiver
            // was registered with a wider filter.
            listener.onPowerIntent(intent);
        }
    }

    /**
     *
     * @return Only our known intents
     */
    public static IntentFilter getIntentFilter() {
        // Built fresh on each call; used both for registering and for the check in onReceive, so
        // the two stay in step.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        return filter;
    }
}
