/*
 * Sets up the shared title-bar layout for this screen. It sets the title, hides the bar's extra
 * button, makes the back arrow close the screen, and shows the app name and installed version
 * name.
 */
package org.fenvatro.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the app's name and version under the same title bar as the other settings screens.
 */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((TextView) findViewById(R.id.tv_title_bar)).setText(R.string.about);
		// GONE rather than INVISIBLE, so the hidden button also gives up its space in the bar.
		findViewById(R.id.btn).setVisibility(View.GONE);
		findViewById(R.id.imv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_name)).setText(getString(R.string.app_name));
		// Stays empty if the package lookup fails, so the version line still shows, only without a
		// number.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tv_1)).setText(getString(R.string.version, version));
	}
}
