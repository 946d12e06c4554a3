/*
 * Stand-in for Crashlytics (com.crashlytics.android), which no registry reachable here serves: a
 * reported exception is written to the device log instead of a crash-reporting server.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
  private Crashlytics() {
  }

  public static void logException(Throwable throwable) {
    Log.e("Crashlytics", "Logged exception", throwable);
  }
}
