/*
 * Restores the SDK when the service is started: it reads a JSON configuration stored in default
 * shared preferences, runs Gallevo.setup with it unless the SDK is already set up, and on success
 * resumes the last stored session id. START_STICKY asks the system to recreate the service if it
 * is killed.
 */
package com.gallevo.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoConfiguration;

/**
 * Service to initialize GallevoSDK. Right now, only starts the SDK, or triggers a new session.
 *
 */
public class GallevoService extends Service {

  public static final String kStartSdkCommand = "com.gallevo.sdk.StartSdk";

  @Override
  public IBinder onBind(Intent intent) {
    // Binding to this service is not supported
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(getApplicationContext());
    final String value = preferences.getString("gallevo_configuration", null);
    // With no stored configuration, or an SDK already set up, nothing is done but the service
    // still stays sticky.
    if (value != null && !Gallevo.isSDKSetup()) {
      GallevoConfiguration gallevoConfiguration = new Gson()
          .fromJson(value, GallevoConfiguration.class);
      Gallevo.setup(getApplicationContext(), gallevoConfiguration, null,
          new Gallevo.SetupCallback() {
            @Override
            public void onSetup(boolean isSuccessful) {
              if (isSuccessful) {
                String sessionId = preferences
                    .getString("gallevo_latest_session_id", null);
                // Without a stored session id, only setup takes place.
                if (sessionId != null) {
                  Gallevo.startSession(sessionId);
                }
              }
            }
          });
    }
    return START_STICKY;
  }
}
