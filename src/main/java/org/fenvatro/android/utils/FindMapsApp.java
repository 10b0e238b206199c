package org.fenvatro.android.utils;

import android.content.Context;

import org.fenvatro.android.controls.DetectIbisApp;

/**
 * Text answers show as pictures when the Ibis companion app, which leaves them, is installed.
 */
public class FindMapsApp {
	public static boolean isMApsInstalled(Context context) {
		// Only the Ibis package is checked. No other maps app counts.
		return DetectIbisApp.isInstalled(context);
	}
}
