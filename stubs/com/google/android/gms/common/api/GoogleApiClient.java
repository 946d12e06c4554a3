/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), which no
 * registry reachable here serves. connect() reports onConnected to the callbacks on the main
 * looper, as the service does; the APIs it names are the platform-backed stand-ins beside it.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

  public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
  }

  private final Context context;
  private final List<ConnectionCallbacks> callbacks;
  private boolean connected = false;

  private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
    this.context = context;
    this.callbacks = callbacks;
  }

  public Context getContext() {
    return context;
  }

  public void connect() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        connected = true;
        for (ConnectionCallbacks callback : callbacks) {
          callback.onConnected(null);
        }
      }
    });
  }

  public boolean isConnected() {
    return connected;
  }

  public void disconnect() {
    connected = false;
  }

  public static final class Builder {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

    public Builder(Context context) {
      this.context = context;
    }

    /**
     * The API is ignored in this stub; the Google Play services Builder registers it.
     */
    public Builder addApi(Object api) {
      return this;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
      callbacks.add(callback);
      return this;
    }

    /**
     * The listener is dropped, so connection failures are never reported, unlike Google Play
     * services.
     */
    public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(context, callbacks);
    }
  }
}
