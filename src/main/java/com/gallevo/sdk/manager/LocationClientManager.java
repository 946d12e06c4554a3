package com.gallevo.sdk.manager;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Inherit from me to manage a location client. This behavior is constant enough to abstract.
 */
public abstract class LocationClientManager
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Null means no client; connect, disconnect and onConnectionFailed all change it, so callbacks
     * check it before use.
     */
    protected GoogleApiClient client;
    private Context context;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> retry;

    public LocationClientManager(Context context, ScheduledExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    /**
     * A second call while a client exists does nothing, even if that client is still connecting.
     */
    public final synchronized void connect() {
        if (client != null) {
            // Already running
            return;
        }

        client = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        // Create or connect a new service
        client.connect();
    }

    public final synchronized void disconnect() {
        // A retry that onConnectionFailed scheduled is dropped, so it cannot connect again.
        if (retry != null) {
            retry.cancel(false);
            retry = null;
        }
        if (client == null) {
            // We have no location service
            return;
        }

        // Updates are removed only when connected, since the fused API needs a connected client
        // for that.
        if (client.isConnected()) {
            // Stop updates if connected
            stopUpdates();
        }
        // Disconnect from the service, which also ends a connection still in progress
        client.disconnect();
        client = null;
    }

    public abstract void startUpdates();

    public abstract void stopUpdates();

    /**
     * When the location client connects, start it.
     *
     * @param connectionHint connection data, unused
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Callbacks can arrive after disconnect has cleared the client.
        if (client == null) {
            // Probably shutting down.
            return;
        }

        if (!client.isConnected()) {
            // Just in case we run the async steps out of order (and also on a race condition).
            return;
        }

        startUpdates();
    }

    /**
     * The connection to the location client has been suspended.
     *
     * @param i the cause of the suspension
     */
    @Override
    public void onConnectionSuspended(int i) {
        new StringBuilder().append(this.getClass().getName()).append(
                ":Connection suspended in location client manager.");
        new RuntimeException("Location client Suspended");
    }

    /**
     * The location client connection failed; retry after 60 seconds.
     *
     * @param connectionResult Should be present
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Clearing the client lets the delayed retry build a fresh one; a disconnect before it
        // runs cancels it.
        client = null;
        retry = executor.schedule(new Runnable() {
            @Override
            public void run() {
                reconnect();
            }
        }, 60, TimeUnit.SECONDS);
    }

    /**
     * Synchronized so the disconnect and connect pair cannot interleave with other connection
     * calls.
     */
    private synchronized void reconnect() {
        disconnect();
        connect();
    }
}
