/*
 * Stand-in for Google Play services' Api: names a service that GoogleApiClient.Builder adds.
 */
package com.google.android.gms.common.api;

public final class Api {

    public Api(String name) {
    }
}
