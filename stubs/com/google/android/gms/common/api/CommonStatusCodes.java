/*
 * Stand-in for Google Play services' CommonStatusCodes (com.google.android.gms.common.api), which
 * no registry reachable here serves.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
  public static final int SUCCESS = 0;
  public static final int ERROR = 13;

  /**
   * Only these two codes get names here; the real class names many more.
   */
  public static String getStatusCodeString(int statusCode) {
    switch (statusCode) {
      case SUCCESS:
        return "SUCCESS";
      case ERROR:
        return "ERROR";
      default:
        return "unknown status code: " + statusCode;
    }
  }
}
