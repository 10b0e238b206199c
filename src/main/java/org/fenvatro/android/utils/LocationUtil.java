/*
 * Stores the last known location in a private preferences file named FENVATRO_PREFERENCE, keeping
 * every value as a float. Setters narrow doubles to float and commit at once. Getters return 0
 * when a key is missing or the read fails.
 */
package org.fenvatro.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;

import java.io.Serializable;

import org.fenvatro.android.Objects.Keys;

public class LocationUtil implements Serializable {

    private final SharedPreferences sharedPreferences;
    /**
     * Created once in the constructor and reused by every setter.
     */
    private final SharedPreferences.Editor editor;

    public LocationUtil(Context context) {
        this.sharedPreferences = context.getSharedPreferences("FENVATRO_PREFERENCE", Context.MODE_PRIVATE);
        this.editor = sharedPreferences.edit();
    }

    public float getLatitude() {
        float latitude = 0;

        try {
            latitude = sharedPreferences.getFloat(Keys.LATITUDE_TAG, 0);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

        return latitude;
    }

    public void setLatitude(double latitude) {
        // Narrowing to float keeps about seven significant digits, so 51.5073509 is stored as
        // roughly 51.50735.
        editor.putFloat(Keys.LATITUDE_TAG, (float)latitude);
        editor.commit();
    }

    public double getLongitude() {
        float longitude = 0;

        try {
            longitude = sharedPreferences.getFloat(Keys.LONGITUDE_TAG, 0);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

        // The float is widened to double on return, which does not restore the precision lost in
        // setLongitude.
        return longitude;
    }

    public void setLongitude(double longitude) {
        editor.putFloat(Keys.LONGITUDE_TAG, (float)longitude);
        editor.commit();
    }

    /**
     * Altitude and accuracy have setters only in this class.
     */
    public void setAltitude(double altitude) {
        editor.putFloat("ALTIITUDE_TAG", (float)altitude);
        editor.commit();
    }

    public void setAccuracy(double accuracy) {
        editor.putFloat(Keys.ACCURACY_TAG, (float)accuracy);
        editor.commit();
    }
}
