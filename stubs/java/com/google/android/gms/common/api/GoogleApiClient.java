// Stand-in for Google Play services' GoogleApiClient (not served by Maven Central). The location
// APIs of this folder work on the device's android.location.LocationManager, so connecting always
// succeeds: connect() marks the client connected and calls onConnected on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            this.client = new GoogleApiClient(context.getApplicationContext());
        }

        /**
         * The API is dropped here, whereas the real builder's build() fails when no API was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.client.callbacks.add(callbacks);
            return this;
        }

        /** A connection here never fails, so the listener is never called and is not kept. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return this.client;
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    /** The application context, which the location APIs of this folder work with. */
    public Context getContext() {
        return this.context;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void connect() {
        if (this.connected) {
            return;
        }
        this.connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionCallbacks callbacks : GoogleApiClient.this.callbacks) {
                    if (GoogleApiClient.this.connected) {
                        callbacks.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        this.connected = false;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        this.callbacks.remove(callbacks);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
    }
}
