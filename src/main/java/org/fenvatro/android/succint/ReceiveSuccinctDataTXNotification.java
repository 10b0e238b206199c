package org.fenvatro.android.succint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import org.fenvatro.android.MainActivity;

/**
 * The Succinct Data app tells that it transmitted a record (extra recordUUID, as
 * ExportSuccinctTask sent it); the user is told on the main screen.
 */
public class ReceiveSuccinctDataTXNotification extends BroadcastReceiver {

	/**
	 * Static, set by the main screen. While it is null, the message shows as a plain Toast on the
	 * receiver's context.
	 */
	static MainActivity mainActivity = null;

	public static void setMainActivity(MainActivity activity) {
		mainActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra shows as "null" in the message.
		String message = "Succinct Data transmitted record " + intent.getStringExtra("recordUUID");
		if (mainActivity != null) {
			mainActivity.showAToast(message);
		} else {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}
}
