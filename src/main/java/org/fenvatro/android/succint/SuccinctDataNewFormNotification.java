package org.fenvatro.android.succint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.fenvatro.android.MainActivity;
import org.fenvatro.android.utils.MySharedPreferences;

/**
 * The Succinct Data app tells that a new form arrived: the form list is flagged for a refresh from
 * the server, as for a shared form, and reloaded when the main screen shows.
 */
public class SuccinctDataNewFormNotification extends BroadcastReceiver {

	static MainActivity mainActivity = null;

	public static void setMainActivity(MainActivity activity) {
		mainActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The flag is stored first. The refresh then happens later even when no main screen is
		// showing now.
		new MySharedPreferences(context).setIsFormListUpdateRequired(true);
		// The list reloads at once only on a live main screen. A finishing one is skipped.
		if (mainActivity != null && !mainActivity.isFinishing()) {
			mainActivity.GetLocalData();
		}
	}
}
