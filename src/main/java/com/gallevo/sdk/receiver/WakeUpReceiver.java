package com.gallevo.sdk.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.services.GallevoService;

import java.util.Iterator;

/**
 * Starts {@link GallevoService} when it is not already running.
 *
 */

public class WakeUpReceiver extends BroadcastReceiver {

  /* Empty constructor required by the system */
  public WakeUpReceiver() {
  }

  /**
   * Scans running services by class name and starts GallevoService only if no match is found, so
   * a broadcast never starts a second start request for a live service.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    ActivityManager manager = (ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE);
    boolean alive = false;
    // Integer.MAX_VALUE asks for every running service so the search cannot miss an entry.
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (GallevoService.class.getName().equals(service.service.getClassName())) {
        alive = true;
        break;
      }
    }
    if (!alive) {
      Intent serviceIntent = new Intent(context, GallevoService.class);
      context.startService(serviceIntent);
    }
  }
}
