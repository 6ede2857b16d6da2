/*
 * Stand-in for the Play Games samples' BaseGameUtils (the sign-in service is not rebuilt).
 */
package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class BaseGameUtils {

    private BaseGameUtils() {
    }

    /**
     * Starts the result's resolution when it has one and returns true; the stand-in's results
     * have none, so it returns false and the caller shows its own failure state.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        return result.hasResolution();
    }
}
