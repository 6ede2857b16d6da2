/*
 * Stand-in for Google Play services' ConnectionResult (the sign-in service is not rebuilt): the
 * outcome of a failed GoogleApiClient.connect(). It carries no resolution.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean hasResolution() {
        return false;
    }
}
