/*
 * Stores the chosen language as an int in the private preferences file named fenvatro. Writes go
 * through a static instance that is cached lazily from the application object. getlang instead
 * reads through the context it is given; both reach the same file.
 */
package org.fenvatro.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.fenvatro.android.FenvaTroApplication;

public class Preference {

	private static final String PREF = "fenvatro";
	private static final String PREF_LANGUAGE = "pref_lang";
	
	private static Context context;
	private static SharedPreferences sharedPreferences = null;

	public Preference(Context context) {
		Preference.context = context;
	}

	/**
	 * Opens the file on first use and caches it. If opening fails, the error is printed and null
	 * is returned, and setLanguage's own try block then catches the resulting exception.
	 */
	protected static SharedPreferences getSharedPreferences() {
		try {
			if (sharedPreferences == null) {
				sharedPreferences = FenvaTroApplication.getInstance().getSharedPreferences(
						PREF, Context.MODE_PRIVATE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sharedPreferences;
	}

	public static int getlang(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(PREF,
				Context.MODE_PRIVATE);
		// Returns 0 when no language has been saved.
		return sp.getInt(PREF_LANGUAGE, 0);
	}

	public static void setLanguage(int value) {
		try {
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putInt(PREF_LANGUAGE, value);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
