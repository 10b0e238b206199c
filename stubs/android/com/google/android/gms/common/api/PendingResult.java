/*
 * Stand-in for the Google Play services client (not served, and the served one needs the Google
 * Play services app, which no host here has). It does that app's part on the device itself.
 */
package com.google.android.gms.common.api;

/** A result that is already known: the callback gets it at once. */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
