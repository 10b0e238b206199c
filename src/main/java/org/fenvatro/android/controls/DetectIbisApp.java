/*
 * Asks the package manager for the companion app's package info; a NameNotFoundException means it
 * is not installed.
 */
package org.fenvatro.android.controls;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the Ibis companion app is installed.
 */
public class DetectIbisApp {
	public static final String PACKAGE_NAME = "org.ibis.android";

	public static boolean isInstalled(Context context) {
		try {
			// Only whether this throws matters; the returned info is ignored.
			context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
