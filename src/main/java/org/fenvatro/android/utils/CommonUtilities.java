/*
 * Holds the constants for an in-app message broadcast and a helper that sends it.
 */
package org.fenvatro.android.utils;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {
	  
	public static final String DISPLAY_MESSAGE_ACTION =
            "com.adroit.HotelAppPlus.pushNotifications.DISPLAY_MESSAGE";
 
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
  
    static final String TAG = "AndroidHive GCM";
 
    public static final String EXTRA_MESSAGE = "message";
 
    /**
     * Puts the message in the EXTRA_MESSAGE extra. Setting the package limits delivery to
     * receivers in this app's own package.
     */
    static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
