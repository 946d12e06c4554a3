/*
 * Manages a location-services client connection for subclasses, which supply handleStart and
 * handleStop. start builds and connects the client once, and onConnected calls handleStart when
 * the client is connected. stop calls handleStop only if the client is still connected, then
 * disconnects and clears it. On a failed connection the client is dropped and a retry on the
 * shared executor runs stop then start after 60 seconds, repeating on each failure until stop
 * cancels it.
 */
package com.gallevo.sdk.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class LocationManager implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

  private static final int kConnectionRetrySeconds = 60;
  private Context context;
  private ScheduledExecutorService executorService;
  private ScheduledFuture<?> retryHandle;
  /**
   * Null means stopped or failed; start uses it as a guard, so repeated start calls never build a
   * second client.
   */
  protected GoogleApiClient googleApiLocationClient;

  public LocationManager(Context context, ScheduledExecutorService executorService) {
    this.context = context;
    this.executorService = executorService;
  }

  public synchronized void start() {
    if (null != googleApiLocationClient) {
      return;
    }

    googleApiLocationClient = new GoogleApiClient.Builder(context)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
    googleApiLocationClient.connect();
    Log.d("GallevoSDKDebug", "Starting Location Updates.");
  }

  public synchronized void stop() {
    // A retry that onConnectionFailed scheduled is dropped, so it cannot start again.
    if (null != retryHandle) {
      retryHandle.cancel(false);
      retryHandle = null;
    }
    if (null == googleApiLocationClient) {
      return;
    }

    // handleStop runs only when connected, matching handleStart, which runs only after a
    // successful connect.
    if (googleApiLocationClient.isConnected()) {
      handleStop();
    }
    // Disconnecting also ends a connection still in progress.
    googleApiLocationClient.disconnect();

    googleApiLocationClient = null;
    Log.d("GallevoSDKDebug", "Stopping Location Updates");
  }

  public abstract void handleStart();
  public abstract void handleStop();

  /**
   * Implementation of {@link GoogleApiClient.ConnectionCallbacks}.
   */
  @Override
  public void onConnected(Bundle connectionHint) {
    // A connect callback can arrive after stop or a failure cleared the client; it is ignored
    // then, so handleStart never runs without a live client.
    if (null == googleApiLocationClient) {
      return;
    }
    if (!googleApiLocationClient.isConnected()) {
      return;
    }

    handleStart();
  }

  /**
   * Implementation of {@link GoogleApiClient.ConnectionCallbacks}.
   */
  @Override
  public void onConnectionSuspended(int i) {
    Log.d("GallevoSDKDebug", this.getClass().getName() + ":" +
        "Connection suspended in location client manager.");
    // A suspension is only logged; the client is kept and no retry is scheduled here.
    Crashlytics.logException(new RuntimeException("Location client Suspended"));
  }

  /**
   * Implementation of {@link GoogleApiClient.OnConnectionFailedListener}.
   */
  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    Log.d("GallevoSDKDebug", this.getClass().getName() + ":" +
        "Connection to Location client failed: " + connectionResult.toString());
    Crashlytics.logException(new RuntimeException("LocationClient Connection Failed : "
        + connectionResult.toString()));

    // Clearing the client lets the retry's start build a fresh one instead of returning early.
    googleApiLocationClient = null;
    retryConnecting();
  }

  private void retryConnecting() {
    // A single retry is scheduled 60 seconds out, unless stop() comes first. If that attempt
    // also fails, onConnectionFailed schedules another.
    retryHandle = executorService.schedule(new Runnable() {
      @Override
      public void run() {
        retryStartingLocationUpdates();
      }
    }, kConnectionRetrySeconds, TimeUnit.SECONDS);
  }

  /**
   * stop clears retryHandle and cancels this running task without interrupting it, so start still
   * runs and begins a new connection.
   */
  private synchronized void retryStartingLocationUpdates() {
    stop();
    start();
  }
}
