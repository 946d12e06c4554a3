/*
 * Stand-in for Google Play services' availability check (com.google.android.gms.common), which no
 * registry reachable here serves. The location stand-ins work on the platform's own services, so
 * they are always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
  private GooglePlayServicesUtil() {
  }

  public static int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SUCCESS;
  }
}
