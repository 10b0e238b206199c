/*
 * Stand-in for the Google Play services client (not served, and the served one needs the Google
 * Play services app, which no host here has). It does that app's part on the device itself.
 */
package com.google.android.gms.common;

/** The outcome of a failed connection; connecting never fails here. */
public class ConnectionResult {
}
