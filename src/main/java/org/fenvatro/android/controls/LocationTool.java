/*
 * Connects a Google Play services client to the fused location provider and keeps the latest
 * position as a "latitude#longitude" string. The constructor builds the client and starts its
 * asynchronous connect. It then prepares a high-accuracy location request and a settings request
 * built from that request. When onConnected fires, updates are requested for this listener, and
 * each onLocationChanged overwrites locationData. stopUpdates disconnects the client, and a
 * suspended connection is reconnected, which leads to a new onConnected.
 */
package org.fenvatro.android.controls;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

public class LocationTool implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    public static final int REQUEST_CHECK_SETTINGS = 1;
    public final static int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    private GoogleApiClient googleApiClient;

    Context context;
    Double latitude;
    Double longitude;
    String locationData;

    private LocationRequest mlocaLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;

    public LocationTool(Context ctx){
        this.context = ctx;
        googleApiClient = new GoogleApiClient.Builder(ctx)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
        // createLocationRequest has to run before buildLocationSettingsRequest, because the
        // builder adds mlocaLocationRequest; in the other order it would be handed a null request.
        createLocationRequest();
        buildLocationSettingsRequest();
    }

    public String getLocationData(){
        return locationData;
    }

    public void setLocationData(String value){
        locationData = value;
    }

    public GoogleApiClient getApiClient(){
        return googleApiClient;
    }

    public LocationRequest getMlocaLocationRequest(){
        return mlocaLocationRequest;
    }

    protected void createLocationRequest() {
        mlocaLocationRequest = LocationRequest.create();
        mlocaLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Asks for an update every 10000 ms (10 s), but accepts them as often as every 5000 ms (5
        // s) when faster fixes are available.
        mlocaLocationRequest.setInterval(10000);
        mlocaLocationRequest.setFastestInterval(5000);
    }

    public LocationSettingsRequest buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder local = new LocationSettingsRequest.Builder();
        local.addLocationRequest(mlocaLocationRequest);
        mLocationSettingsRequest = local.build();
        return  mLocationSettingsRequest;
    }

    @Override
    public void onLocationChanged(Location location){
        // For example, latitude 10.5 and longitude 106.7 are stored as "10.5#106.7".
        setLocationData(location.getLatitude() + "#" + location.getLongitude());
    }

    public void stopUpdates(){
        // Only disconnects the client; locationData keeps the last position received.
        googleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        createLocationRequest();
        // onConnected replaces mlocaLocationRequest with a fresh request that has the same
        // settings, so mLocationSettingsRequest still refers to the object made in the
        // constructor.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mlocaLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnecting leads to onConnected again, which asks for updates once more.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
