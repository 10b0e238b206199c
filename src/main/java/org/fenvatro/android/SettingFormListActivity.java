/*
 * Shows which sort order the form list uses and opens SettingFormOrderActivity to change it. The
 * label is refreshed on each resume.
 */
package org.fenvatro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.fenvatro.android.controls.SaveControl;

public class SettingFormListActivity extends Activity {
	private SaveControl save;
	private TextView tvSortType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_form_list);
		
		tvSortType = (TextView)findViewById(R.id.tv_sort_type);
		save = new SaveControl(this);
	}
	@Override
	protected void onResume() {
		
		// Reloading before reading picks up a sort order saved by SettingFormOrderActivity through
		// its own SaveControl, so the label is current when the user returns.
		save.reload();
		switch(save.getSortBy()){
		
		case SaveControl.SORT_RECENTLY_USED:
			tvSortType.setText(R.string.recently_used);
			break;
		case SaveControl.SORT_UNSENT_DATA:
			tvSortType.setText(R.string.unsent_data);
			break;
			// Any other value is shown as alphabetical, matching SORT_ALPHABETICAL.
			default:
				tvSortType.setText(R.string.alphabet);
				break;
		}
		super.onResume();
	}
	
	public void onSettings(View view){
		finish();
	}
	public void onSortby(View v){
		startActivity(new Intent(this, SettingFormOrderActivity.class));
	}
	
}
