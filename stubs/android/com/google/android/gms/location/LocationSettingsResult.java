/*
 * Stand-in for the Google Play services client (not served, and the served one needs the Google
 * Play services app, which no host here has). It does that app's part on the device itself.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/** The settings check: whether the device's location providers are on. */
public class LocationSettingsResult {
    private final Status status;
    private final boolean gpsUsable;
    private final boolean networkUsable;

    LocationSettingsResult(Status status, boolean gpsUsable, boolean networkUsable) {
        this.status = status;
        this.gpsUsable = gpsUsable;
        this.networkUsable = networkUsable;
    }

    public Status getStatus() {
        return status;
    }

    /** Which providers are usable, as "gps=..,network=..". */
    public String getLocationSettingsStates() {
        // The real API returns a LocationSettingsStates object, not text.
        return "gps=" + gpsUsable + ",network=" + networkUsable;
    }
}
