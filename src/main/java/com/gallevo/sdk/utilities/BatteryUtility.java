/*
 * Decides whether the device's power state allows drive detection, using the current
 * battery-changed broadcast and the shared ApplicationSettings. When charging-only detection is
 * on, only AC or USB power passes. Otherwise the percentage from computeBatteryLevel must be above
 * the configured minimum.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.gallevo.sdk.data.ApplicationSettings;

/**
 * Utility class for battery level computation
 */
public class BatteryUtility {

    /**
     * Calculate battery percentage from the battery intent
     *
     * @param intent battery changed intent
     * @return percentage [0, 100], or -1 if the intent lacks scale or level
     */
    public static int computeBatteryLevel(Intent intent) {
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        // The defaults of 0 for scale and -1 for level mark missing extras. Checking scale also
        // keeps the division below from dividing by zero.
        if (0 == scale || -1 == level) {
            return -1;
        }

        // Float math and then rounding: level 37 on scale 50 gives 74, and level 1 on scale 3
        // gives 33.33, which rounds to 33.
        return Math.round(100.0f * level / scale);
    }

    public static boolean isPowerHealthy(Context context) {
        // A null receiver registers nothing and just returns the current sticky battery intent.
        Intent batteryStatus = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (ApplicationSettings.sharedInstance.isDetectDriveOnlyWhenCharging()) {
            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                Log.d("GallevoSDKDebug", "Plugged to AC");
                return true;
            } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                Log.d("GallevoSDKDebug", "Plugged to USB");
                return true;
            }
            // Any other plug value, including 0 or the -1 default, counts as not charging.
            return false;
        } else {
            int batteryLevel = computeBatteryLevel(batteryStatus);

            // The test is strictly greater: with a minimum of 20, a level of exactly 20 fails, and
            // a -1 from computeBatteryLevel fails against any minimum of -1 or more.
            if (batteryLevel > ApplicationSettings.sharedInstance.getMinBatteryLevelForDrive()) {
                return true;
            } else {
                return false;
            }
        }
    }
}
