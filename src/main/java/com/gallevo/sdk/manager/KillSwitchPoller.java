package com.gallevo.sdk.manager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.utilities.HttpResponse;
import com.gallevo.sdk.utilities.SDKApiClient;

import java.net.HttpURLConnection;

/**
 * Pings the server to validate that the application
 * is still valid for the purposes of the SDK
 */
public class KillSwitchPoller implements Runnable {

  private String applicationKey;

  public KillSwitchPoller(String applicationKey) {
    this.applicationKey = applicationKey;
  }

  @Override
  public void run() {
    checkApplication();
  }

  /**
   * Only HTTP 401 tears the SDK down. Other failures are logged and the next run tries again.
   */
  private void checkApplication() {
    HttpResponse response = SDKApiClient.getSDKKeyString(applicationKey);
    if (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
      // counter-intuitive way to schedule for the main thread
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          Gallevo.teardown();
        }
      });
      return;
    }
    if (response.statusCode != HttpURLConnection.HTTP_OK) {
      Log.d("GallevoSDKDebug", response.statusCode + " error checking application validity");
      return;
    }
    Log.d("GallevoSDKDebug", "Application is still valid.");
  }
}
