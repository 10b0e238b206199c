/*
 * Stand-in for the Google Play services client (not served, and the served one needs the Google
 * Play services app, which no host here has). It does that app's part on the device itself.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Locations come from Android's own LocationManager. */
public class LocationServices {

    public static final GoogleApiClient.Api API = new GoogleApiClient.Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static class FusedLocationProviderApi {
        private final Map<GoogleApiClient, List<android.location.LocationListener>> registered =
                new HashMap<GoogleApiClient, List<android.location.LocationListener>>();

        /** The newest fix that any provider knows, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = manager(client);
            Location best = null;
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }

        /** Hands every update of the providers, once enabled, on to the listener. */
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
            LocationManager manager = manager(client);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            for (String provider : manager.getAllProviders()) {
                // Each provider gets the request's fastest interval as its minimum time between
                // updates, and no minimum distance. The request's interval and priority go unused
                // here, whereas Play services fuses providers to meet them.
                manager.requestLocationUpdates(provider, request.getFastestInterval(), 0, forward,
                        Looper.getMainLooper());
            }
            List<android.location.LocationListener> listeners = registered.get(client);
            if (listeners == null) {
                listeners = new ArrayList<android.location.LocationListener>();
                registered.put(client, listeners);
            }
            listeners.add(forward);
        }

        /** Drops every update the client asked for. */
        public synchronized void removeAll(GoogleApiClient client) {
            List<android.location.LocationListener> listeners = registered.remove(client);
            if (listeners != null) {
                for (android.location.LocationListener listener : listeners) {
                    manager(client).removeUpdates(listener);
                }
            }
        }
    }

    public static class SettingsApi {
        /** Satisfied when GPS or the network provider is on; else the user must turn one on. */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                           LocationSettingsRequest request) {
            // The request argument is ignored here: the result only says whether GPS or the
            // network provider is on. Play services checks the settings against the location
            // requests that the request carries.
            LocationManager manager = manager(client);
            boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            int code = gps || network ? LocationSettingsStatusCodes.SUCCESS
                    : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
            return new PendingResult<LocationSettingsResult>(
                    new LocationSettingsResult(new Status(code), gps, network));
        }
    }
}
