/*
 * Stand-in for Google Play services' LocationServices (com.google.android.gms.location), which no
 * registry reachable here serves. FusedLocationApi hands on to the platform's LocationManager GPS
 * provider; GeofencingApi keeps the fences and the PendingIntent that their exits go to.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {
  public static final Object API = "LocationServices.API";

  public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

  public static final GeofencingApi GeofencingApi = new GeofencingApi();

  private LocationServices() {
  }

  public static final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> forwarders =
        new HashMap<>();

    private static android.location.LocationManager platform(GoogleApiClient client) {
      return (android.location.LocationManager) client.getContext()
          .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Only GPS's last known fix; the fused provider can also return fixes from other sources.
     */
    public Location getLastLocation(GoogleApiClient client) {
      return platform(client).getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
    }

    public synchronized PendingResult<Status> requestLocationUpdates(final GoogleApiClient client,
        final LocationRequest request, final LocationListener listener) {
      removeLocationUpdates(client, listener);
      final long expiresAt = SystemClock.elapsedRealtime()
          + Math.min(request.getExpirationDuration(), Long.MAX_VALUE / 2);
      android.location.LocationListener forwarder = new android.location.LocationListener() {
        private int updates = 0;

        @Override
        public void onLocationChanged(Location location) {
          if (SystemClock.elapsedRealtime() > expiresAt || updates >= request.getNumUpdates()) {
            removeLocationUpdates(client, listener);
            return;
          }
          updates++;
          listener.onLocationChanged(location);
        }
      };
      forwarders.put(listener, forwarder);
      // Only GPS on the main looper, ignoring priority and fastest interval, unlike the fused
      // provider, which picks sources by priority.
      platform(client).requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER,
          request.getInterval(), 0, forwarder, Looper.getMainLooper());
      return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
        LocationListener listener) {
      android.location.LocationListener forwarder = forwarders.remove(listener);
      if (forwarder != null) {
        platform(client).removeUpdates(forwarder);
      }
      return new PendingResult<>(Status.RESULT_SUCCESS);
    }
  }

  public static final class GeofencingApi {
    private final Map<String, Geofence> geofences = new HashMap<>();
    private PendingIntent pendingIntent;

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client,
        List<Geofence> fences, PendingIntent intent) {
      for (Geofence fence : fences) {
        geofences.put(fence.getRequestId(), fence);
      }
      // Fences are only stored and never monitored here, unlike Google Play services, which sends
      // their exits to the intent.
      pendingIntent = intent;
      return new PendingResult<>(Status.RESULT_SUCCESS);
    }
  }
}
