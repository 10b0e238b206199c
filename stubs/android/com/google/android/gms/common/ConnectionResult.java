/*
 * Stand-in for the Google Play services client (not served, and the served one needs the Google
 * Play services app, which no host here has). It does that app's part on the device itself.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
