package org.fenvatro.android;

import android.app.Application;

/**
 * The application object; code without a context of its own (error texts, the saved language)
 * reaches the app's resources and preferences through getInstance().
 */
public class FenvaTroApplication extends Application {
	private static FenvaTroApplication instance;

	public static FenvaTroApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set only in onCreate, so getInstance returns null until the application object is
		// created.
		instance = this;
	}
}
