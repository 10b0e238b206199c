package org.fenvatro.android.utils;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.fenvatro.android.webservices.FenvatroRequest;

/**
 * Push registration: the registration id is kept in MySharedPreferences and told to the survey
 * server, which sends form changes to it.
 */
public class RegisterMyReciever {
	private final Context context;
	private final MySharedPreferences preferences;

	public RegisterMyReciever(Context context) {
		this.context = context;
		preferences = new MySharedPreferences(context);
	}

	/** The stored registration id, or "" when the device is not registered. */
	public String getRegistrationId(Context ctx) {
		// Reads the preferences of the given context, not the field's.
		String id = new MySharedPreferences(ctx).getDeviceGoogleRegistrationToken();
		return id == null ? "" : id;
	}

	/** Gets a registration id off the main thread, stores it and tells the server. */
	public void registerInBackground() {
		// register blocks on the network, so it must not run on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String id = GoogleCloudMessaging.getInstance(context).register(CommonUtilities.SENDER_ID);
					// The id is stored before the server call. If that call throws, the id stays
					// stored and the failure is only logged.
					preferences.setDeviceGoogleRegistrationToken(id);
					new FenvatroRequest(context).registerDeviceServerGCM(context);
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
		}).start();
	}

	/** Drops the device's registration at the server and forgets the id. */
	public void UnRegisterDevice(Context ctx, String userName, String password) {
		// The server is told first. The local id is cleared afterwards in any case.
		new FenvatroRequest(ctx).unRegisterDeviceServerGCM(ctx, userName, password);
		preferences.setDeviceGoogleRegistrationToken("");
	}
}
