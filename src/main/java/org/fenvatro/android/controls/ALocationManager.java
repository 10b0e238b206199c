/*
 * Wraps the system LocationManager for GPS use: startLocationListener registers this object for
 * GPS updates and stopLocationListener removes it. The update callbacks do nothing, so positions
 * come from getCurrentLocation, which reads each provider's last known fix. getInforAtPoint turns
 * a location into the admin area of its first geocoder match, or "NA". velocity is only stored and
 * returned through its setter and getter.
 */
package org.fenvatro.android.controls;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;
import java.util.Locale;

public class ALocationManager implements LocationListener {

	private Context mContext;
	private LocationManager mLoccationManager;
	private double velocity = 0;

	public ALocationManager(Context context) {
		this.mContext = context;
		mLoccationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public void stopLocationListener() {

		if (mLoccationManager != null) {
			mLoccationManager.removeUpdates(this);
		}
	}

	public double getVelocity() {
		return velocity;
	}

	public void setVelocity(double velocity) {
		this.velocity = velocity;
	}

	/**
	 * Returns false without registering when the GPS provider is off or the check throws; the two
	 * zeros ask for updates with no minimum time or distance.
	 */
	public boolean startLocationListener() {

		boolean gps_enabled = false;

		try {

			gps_enabled = mLoccationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

		} catch (Exception e) {

		}
		if (!gps_enabled) {
			return false;
		} else {
			mLoccationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

			
			return true;
		}
	}
	
	// picks the most recent last-known location that is also the most accurate so far
	public Location getCurrentLocation() {

		float tmpBest = Float.MAX_VALUE;
		long tmpLast = 0;
		Location bestResult = null;
		List<String> matchingProviders = mLoccationManager.getAllProviders();
		for (String provider : matchingProviders) {
			Location location = mLoccationManager.getLastKnownLocation(provider);
			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();
				// A fix is taken only if it is both newer and more accurate than the current pick,
				// so provider order matters: A (time 100, accuracy 20) then B (time 90, accuracy
				// 5) keeps A, and B then A keeps B; null comes back when no provider has a fix.
				if (time > tmpLast && accuracy < tmpBest) {
					tmpLast = time;
					tmpBest = accuracy;
					bestResult = location;
				}
			}
		}
		return bestResult;
	}
	
	/**
	 * Gives "NA" for a null location, an empty geocoder result or any exception, such as a
	 * geocoder I/O failure.
	 */
	public String getInforAtPoint(Location loc) {
		String add = "NA";
		if (loc == null) {
			return add;
		} else {
			try {
				Geocoder gcode = new Geocoder(this.mContext, Locale.getDefault());
				List<Address> addresses = gcode.getFromLocation(loc.getLatitude(),loc.getLongitude(), 1);
				StringBuffer address = new StringBuffer(); 
				if (addresses.size() > 0) {
					address.append(addresses.get(0).getAdminArea());
					return address.toString();
				} else {
					return add;
				}
			} catch (Exception e) {
				return add;
			}
		}
	}

}
