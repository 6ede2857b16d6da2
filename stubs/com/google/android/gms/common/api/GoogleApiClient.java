/*
 * Stand-in for Google Play services' GoogleApiClient (the sign-in service is not rebuilt).
 * connect() signs in the player that the system property "gr1d.player" names and reports
 * onConnected on the main thread; with no player set it reports onConnectionFailed.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient mClient = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mClient.mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mClient.mFailedListeners.add(listener);
            return this;
        }

        /**
         * The API is dropped in this stub, so build() never checks that one was added, unlike Play
         * services, whose build() throws IllegalArgumentException when no API was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }

    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mPlayerId;
    private boolean mConnecting;

    /** Does nothing while connected or connecting, as the real client does. */
    public void connect() {
        if (mConnecting || isConnected()) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                String player = System.getProperty("gr1d.player", "");
                if (player.isEmpty()) {
                    for (OnConnectionFailedListener listener : new ArrayList<>(mFailedListeners)) {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    }
                } else {
                    mPlayerId = player;
                    for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) {
                        callbacks.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mPlayerId = null;
    }

    public boolean isConnected() {
        return mPlayerId != null;
    }

    /** The signed-in player's id, or null while not connected. */
    public String getPlayerId() {
        return mPlayerId;
    }
}
