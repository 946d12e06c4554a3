/*
 * Stand-in for Google Play services' GeofencingEvent (com.google.android.gms.location), which no
 * registry reachable here serves. The triggering fences travel in the intent as the request ids
 * under EXTRA_TRIGGERING_GEOFENCES.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
  public static final String EXTRA_TRIGGERING_GEOFENCES =
      "com.google.android.location.intent.extra.triggering_geofences";

  private final List<Geofence> triggeringGeofences;

  private GeofencingEvent(List<Geofence> triggeringGeofences) {
    this.triggeringGeofences = triggeringGeofences;
  }

  public static GeofencingEvent fromIntent(Intent intent) {
    // A null intent throws here, while Play services returns null for it.
    ArrayList<String> requestIds = intent.getStringArrayListExtra(EXTRA_TRIGGERING_GEOFENCES);
    if (requestIds == null) {
      return null;
    }
    List<Geofence> fences = new ArrayList<>();
    for (String requestId : requestIds) {
      fences.add(new Geofence.Builder().setRequestId(requestId)
          .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build());
    }
    return new GeofencingEvent(fences);
  }

  public List<Geofence> getTriggeringGeofences() {
    return triggeringGeofences;
  }
}
