/*
 * Tracks the device location through the fused location API of Google Play services and copies
 * each new fix into a LocationUtil. The context constructor connects a GoogleApiClient with this
 * object as its connection callback. onConnected and getLocation both call startUpdatingLocation,
 * which requests updates when the client is connected and reconnects otherwise. In both cases it
 * also asks the settings API to check the location settings. showSettingsAlert prompts the user to
 * open the location settings when the relevant provider is off. stopUpdatingLocation disconnects
 * the client and clears the listener, so that a later connection registers updates again.
 */
package org.fenvatro.android.services;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.Serializable;
import java.util.List;

import org.fenvatro.android.utils.LocationUtil;

/**
 * Only the context constructor sets the fields the methods use; the no-argument constructor leaves
 * every field null.
 */
public class FenvatroLocationService extends Service implements Serializable,
        GoogleApiClient.ConnectionCallbacks {

    Location location;
    LocationManager locationManager;
    LocationUtil locationUtil;
    GoogleApiClient googleApiClient;
    /**
     * Non-null once updates have been requested on the current connection, so repeated calls
     * register no second listener.
     */
    LocationListener listener;

    public FenvatroLocationService() {

    }

    public FenvatroLocationService(Context context) {
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
                .addConnectionCallbacks(this).build();
        // connect returns before the connection exists, so the next line may find the client
        // unconnected; the request is then made from onConnected.
        googleApiClient.connect();
        startUpdatingLocation();
        // Assigned after startUpdatingLocation, which is possible because only the listener's
        // onLocationChanged reads it, and that runs later.
        locationUtil = new LocationUtil(context);

    }

    public Location getLocation() {
        Log.d("Has GPS", "has gps? " + hasGPSDevice());
        startUpdatingLocation();
        // getLastLocation gives null when no fix is known yet; the method then asks for updates
        // again and returns null.
        location = LocationServices.FusedLocationApi
                .getLastLocation(googleApiClient);
        Log.d("Location", "location? " + location);
        if (location == null) {
            startUpdatingLocation();
            return location;
        }
        return this.location;
    }


    public void startUpdatingLocation() {
        // Updates come about every 10000 ms but may arrive as often as every 5000 ms when fixes
        // are available sooner.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000); // Update location every ten seconds
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        Log.d("isConnected()", "isConnected? " + googleApiClient.isConnected());
        if (googleApiClient.isConnected()) {
            Log.d("Request updates", " updates coming " + googleApiClient.isConnected());
            // Without location permission the request throws SecurityException; it is caught so
            // that the settings check below still runs.
            try {
                // One listener while connected; disconnecting drops it.
                if (listener == null) {
                    listener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // Each fix overwrites the latitude, longitude, altitude and accuracy
                            // held in locationUtil.
                            locationUtil.setLatitude(location.getLatitude());
                            locationUtil.setLongitude(location.getLongitude());
                            locationUtil.setAltitude(location.getAltitude());
                            locationUtil.setAccuracy(location.getAccuracy());
                        }
                    };
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, listener);
                }
            } catch (SecurityException e) {

            }
        } else {
            googleApiClient.connect();
        }
        // The settings check runs on every call, connected or not, and its result is only logged.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                .checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location setting are satisfied.
                        Log.d("SUCCESS", "ALL good");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied.
                        // But could be fixed by showing user a dialog.
                        Log.d("SUCCESS", "DO something");
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied.
                        // However, we have no way
                        // to fix the
                        // settings so we won't show the dialog.
                        Log.d("SUCCESS", "DO nothing");

                        break;
                }
            }
        });
    }


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * True only when the provider list contains the provider named "gps".
     */
    public boolean hasGPSDevice() {
        List<String> providers = locationManager.getAllProviders();
        return providers != null && providers.contains("gps");
    }

    /**
     * Function to show settings alert dialog On pressing Settings button will
     * lauch Settings Options
     */
    public void showSettingsAlert(final Context context) {
        AlertDialog.Builder alertDialog;
        // message stays null when the checked provider is enabled: the GPS provider on devices
        // that have it, otherwise the network provider.
        String message = null;
        if (hasGPSDevice()) {
            boolean enabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!enabled) {
                message = "Fenvatro requires your  gps to be enabled  to get your coordinates! Go to settings menu";
            }
        } else {
            boolean enabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!enabled) {
                message = "Fenvatro requires your  network to be enabled  to get your coordinates! Go to settings menu";
            }
        }

        // A dialog is shown only when a provider is off; when the provider is on but no location
        // was found, a toast is shown instead.
        if (message != null) {
            alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("SETTINGS");
            alertDialog.setMessage(message);
            alertDialog.setPositiveButton("Settings",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Opens the system location settings screen, using the caller's
                            // context rather than this object.
                            context.startActivity(intent);
                        }
                    });
            alertDialog.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();

                        }
                    });
            alertDialog.show();
        } else {
            if (hasGPSDevice()) {
                Toast.makeText(
                        context,
                        "Unable to acquire location. Enabling wifi/data will improve scanning your location.",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(
                        context,
                        "Unable to acquire location. Enabling wifi/data will improve scanning your location.",
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d("Start updating location", "update it");
        // The client is connected now, so this call registers the update listener.
        startUpdatingLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Crashlytics.log("Connection suspended");
    }

    public void stopUpdatingLocation() {
        // Does nothing unless the client is connected.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
            // Disconnecting drops the registered updates, so the listener is cleared to let the
            // next connection request them again.
            listener = null;
        }
    }
}
