/*
 * Keeps one Play services client connected to the activity recognition API and, once it connects,
 * asks for activity updates delivered to UserActivityService through a PendingIntent. connect()
 * starts a client only when none exists, onConnected registers the update request, and
 * disconnect() removes that request, cancels any pending retry and drops the client. A failed
 * connection schedules a disconnect-then-connect cycle on the given executor after 60 seconds.
 * connect, disconnect and onConnected are synchronized on the instance, so they read and write
 * client and activityIntent under one lock.
 */
package com.gallevo.sdk.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.gallevo.sdk.data.ApplicationSettings;
import com.gallevo.sdk.services.UserActivityService;
import com.gallevo.sdk.utilities.SensorAvailability;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Android UserActivity API connection.
 *
 */
public final class UserActivityManager implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

  private Context                  context;
  private ScheduledExecutorService executor;
  /**
   * Non-null from connect() until disconnect(), whether the client is still connecting or already
   * connected; connect() uses it as its guard.
   */
  private GoogleApiClient          client;
  /**
   * Set in onConnected and kept so disconnect() can remove the very request that was made.
   */
  private PendingIntent            activityIntent;
  private ScheduledFuture<?>       retry;

  public UserActivityManager(Context context, ScheduledExecutorService executor) {
    this.context = context;
    this.executor = executor;
  }

  public synchronized void connect() {
    // A repeated call while a client exists does nothing, so no second client is built alongside
    // the first.
    if (client != null) {
      return;
    }

    client = new GoogleApiClient.Builder(context)
        .addApi(ActivityRecognition.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();

    client.connect();
  }

  public synchronized void disconnect() {
    // A retry that onConnectionFailed scheduled is dropped, so it cannot connect again.
    if (retry != null) {
      retry.cancel(false);
      retry = null;
    }
    if (client == null) {
      return;
    }

    // Updates are only requested once connected, so there is nothing to remove for a client still
    // connecting.
    if (client.isConnected()) {
      SensorAvailability.addResultCallback(
          ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(client, activityIntent),
          "UserActivityManager.removeActivityUpdates");
      activityIntent = null;
    }
    // Disconnecting also ends a connection still in progress.
    client.disconnect();
    client = null;
  }

  // ##################
  // Callback methods
  // ##################

  @Override
  public synchronized void onConnected(Bundle bundle) {
    // The callback can arrive after disconnect() has already cleared the client; returning here
    // avoids requesting updates for a discarded connection.
    if (client == null) {
      return;
    }
    if (!client.isConnected()) {
      return;
    }

    Intent serviceIntent = new Intent(context, UserActivityService.class);
    // Request code 0 with FLAG_UPDATE_CURRENT keeps one matching PendingIntent across reconnects
    // instead of creating another.
    activityIntent = PendingIntent.getService(context, 0, serviceIntent,
        PendingIntent.FLAG_UPDATE_CURRENT);

    // The setting is in seconds and the API takes milliseconds, so a setting of 30 becomes 30000.
    SensorAvailability.addResultCallback(
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(client,
            1000 * ApplicationSettings.sharedInstance.getActivityRecognitionUpdateIntervalSeconds(),
            activityIntent), "UserActivityManager.requestActivityUpdates");
  }

  @Override
  public void onConnectionSuspended(int cause) {
    // No reconnect is attempted here.
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {
    // Retry the whole connection after a delay, unless disconnect() comes first
    retry = executor.schedule(new Runnable() {

      @Override
      public void run() {
        // disconnect() must run first because connect() returns early while client is still set.
        disconnect();
        connect();
      }
    }, 60, TimeUnit.SECONDS);
  }
}
