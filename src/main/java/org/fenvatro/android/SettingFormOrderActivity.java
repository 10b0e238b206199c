/*
 * Lets the user pick one of three form-list sort orders. Each tap saves the choice through
 * SaveControl and then redraws the check marks from the saved value rather than from the tapped
 * button.
 */
package org.fenvatro.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import org.fenvatro.android.controls.SaveControl;

public class SettingFormOrderActivity extends Activity {

	private SaveControl save;
	private ImageView imvAlphabetic, imvUnsentData, imvRecently;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_form_order);
		
		imvAlphabetic = (ImageView) findViewById(R.id.imv_alphabetic);
		imvUnsentData = (ImageView) findViewById(R.id.imv_unsent_data);
		imvRecently = (ImageView) findViewById(R.id.imv_recently_used);
		save = new SaveControl(this);
		// The check marks start from the stored value, so reopening the screen shows the current
		// choice.
		setChecked();
	}

	public void onFormList(View v){
		// Finishing returns to the screen below. When that is SettingFormListActivity, its
		// onResume reloads and shows the new order.
		finish();
	}
	
	public void onUnsent(View v) {
		save.setSortBy(SaveControl.SORT_UNSENT_DATA);
		setChecked();
	}

	public void onAlphabetic(View v) {
		save.setSortBy(SaveControl.SORT_ALPHABETICAL);
		setChecked();
	}

	public void onRecently(View v) {
		save.setSortBy(SaveControl.SORT_RECENTLY_USED);
		setChecked();
	}

	/**
	 * Exactly one check mark is visible; other values fall back to alphabetical, as in
	 * SettingFormListActivity.
	 */
	private void setChecked() {
		switch (save.getSortBy()) {
		case SaveControl.SORT_RECENTLY_USED:
			imvAlphabetic.setVisibility(View.INVISIBLE);
			imvUnsentData.setVisibility(View.INVISIBLE);
			imvRecently.setVisibility(View.VISIBLE);
			break;
		case SaveControl.SORT_UNSENT_DATA:
			imvAlphabetic.setVisibility(View.INVISIBLE);
			imvUnsentData.setVisibility(View.VISIBLE);
			imvRecently.setVisibility(View.INVISIBLE);
			break;
		default:
			imvAlphabetic.setVisibility(View.VISIBLE);
			imvUnsentData.setVisibility(View.INVISIBLE);
			imvRecently.setVisibility(View.INVISIBLE);
			break;
		}
	}
}
