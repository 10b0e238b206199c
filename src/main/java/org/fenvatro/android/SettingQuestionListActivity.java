/*
 * Shows the hide-skip setting as a toggle that is saved as soon as it is turned, and can also open
 * the form sort-order screen.
 */
package org.fenvatro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.views.ATurnButton;

public class SettingQuestionListActivity extends Activity implements ATurnButton.TurnListener {
	private SaveControl save;
	private ATurnButton btnSkip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_question_list);

		save = new SaveControl(this);
		
		btnSkip = (ATurnButton) findViewById(R.id.atbtn);
		// The toggle starts from the stored hide-skip value, so the screen reflects what was saved
		// earlier.
		btnSkip.setOn(save.isHideSkip());
		btnSkip.setOnTurnListener(this);

	}
	

	public void onSettings(View view) {
		finish();
	}

	public void onSortby(View v) {
		startActivity(new Intent(this, SettingFormOrderActivity.class));
	}


	@Override
	public void onTurn(boolean value) {
		// The value is written straight to SaveControl on each turn.
		save.setHideSkip(value);
		
	}
}
