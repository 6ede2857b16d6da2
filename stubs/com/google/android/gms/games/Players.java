/*
 * Stand-in for Google Play Games' Players: the id of the player that GoogleApiClient signed in.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {

    public String getCurrentPlayerId(GoogleApiClient apiClient) {
        return apiClient.getPlayerId();
    }
}
