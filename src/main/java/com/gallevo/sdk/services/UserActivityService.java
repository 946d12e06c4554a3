package com.gallevo.sdk.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.gallevo.sdk.TripManager;

import java.util.List;

/**
 * Incoming intents, which denote user's current activity or triggered geofences,
 * are handled here.
 *
 */
public class UserActivityService extends IntentService {

  public UserActivityService() {
    super("UserActivityService");
  }

  /**
   * An intent carries either an activity result or a geofencing event; activity results are
   * checked first.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // Extract activity recognition result
    if (!ActivityRecognitionResult.hasResult(intent)) {
      // Extract geofencing event
      GeofencingEvent event = GeofencingEvent.fromIntent(intent);
      // Anything that is neither result nor geofence event is dropped without action.
      if (event != null) {
        List<Geofence> geofences = event.getTriggeringGeofences();
        TripManager tripManager = TripManager.getInstance();
        // With no TripManager instance (SDK not set up), geofence triggers are dropped.
        if (tripManager != null && geofences != null) {
          tripManager.onGeofenceBreach(geofences);
        }
        return;
      }
      return;
    }
    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

    // Access trip manager if exists
    TripManager tripManager = TripManager.getInstance();

    // If we have trip manager instance, pass this information
    if (tripManager != null) {
      // Activity updates are likewise ignored while no TripManager exists.
      tripManager.onActivityRecognized(result);
    }
  }
}
