/*
 * Shows the logged-in user name, the chosen language and an auto-upload toggle, and opens the form
 * list, question list, about and language screens. The language in effect at init is remembered,
 * and onResume recreates the screen when it has changed. Leaving by back, by the back icon or by
 * logout runs an out animation and finishes only when that animation ends. Logout first clears the
 * stored credentials and unregisters the device on a background thread.
 */
package org.fenvatro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.utils.Preference;
import org.fenvatro.android.utils.RegisterMyReciever;
import org.fenvatro.android.utils.animations.ActivitySwitcher;
import org.fenvatro.android.views.ATurnButton;

public class SettingActivity extends Activity implements ATurnButton.TurnListener{
	private TextView tvName, tv_title_bar;
	private ATurnButton atbtnAutoUpload;
	private SaveControl app;
	private ImageView imvBack;
	/**
	 * The language ID read when the screen was built. onResume compares it with the current one to
	 * detect a change.
	 */
	private int lastLang;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        init();
    }
	
	 @Override
	    public void onBackPressed() {
	    	exit();
	    }
	    
	    
	    public void exit() {
	    	animatedStartActivity();
	    }
	
	/**
	 * Initial all variables 
	 */
	private void init(){
		lastLang = Preference.getlang(this);
		app = new SaveControl(this);
		
		
		TextView lang = (TextView)findViewById(R.id.language_indicator);
		// Preference.getlang returns a view ID standing for the language. A value matching none of
		// the four leaves the label as the layout set it.
		if (Preference.getlang(this) == R.id.lang_en) lang.setText("English");
		if (Preference.getlang(this) == R.id.lang_fr) lang.setText("French");
		if (Preference.getlang(this) == R.id.lang_pt) lang.setText("Portuguese");
		if (Preference.getlang(this) == R.id.lang_es) lang.setText("Español");
		
		
		tvName = (TextView)findViewById(R.id.tv_name);
		tv_title_bar = (TextView)findViewById(R.id.tv_title_bar);
		tv_title_bar.setText(getString(R.string.activity_settings));
		String value = getString(R.string.loged_as) + app.getUserName();
		tvName.setText(value);
		imvBack = (ImageView)findViewById(R.id.imv_back);
		imvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
				
			}
		});
		TextView tv = (TextView)findViewById(R.id.tv_1);
		tv.setSelected(true);
		Button btn = (Button)findViewById(R.id.btn);
		btn.setVisibility(View.GONE);
		atbtnAutoUpload = (ATurnButton)findViewById(R.id.ic_auto_upload);
		atbtnAutoUpload.setOn(app.isAutoupload());
		atbtnAutoUpload.setOnTurnListener(this);
		// The slide-in animation runs only when the caller sets the FROM_MAIN extra to true.
		if(getIntent().getBooleanExtra("FROM_MAIN", false))
			ActivitySwitcher.animationIn1(findViewById(R.id.container), getWindowManager());
	}
	@Override
	protected void onResume() {
		super.onResume();
		// restart the screen when the language has been changed
		if( lastLang != Preference.getlang(this))
		{
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	public void onFormList(View v){
		Intent i = new Intent(this, SettingFormListActivity.class);
		startActivity(i);
	}
	public void onQuestionList(View v){
		Intent i = new Intent();
		i.setClass(this, SettingQuestionListActivity.class);
		startActivity(i);
	}
	public void onAbout(View v){
		Intent i = new Intent();
		i.setClass(this, AboutActivity.class);
		startActivity(i);
	}
	public void onLang(View v){
		Intent i = new Intent();
		i.setClass(this, ActivityLang.class);
		startActivity(i);
	}
	public void onLogout(View v){
		// The name and password are copied before they are cleared below, because the unregister
		// call on the background thread still needs them.
		final String userName = app.getUserName();
		final String pass = app.getPassword();
		final RegisterMyReciever myreciever = new RegisterMyReciever(getApplicationContext());
		app.setRemember(false);
		app.setAutoupload(false);
		app.setUserName("");
		app.setPassword("");
		app.setUserID(-1);
		// Unregistering runs on its own thread so the main thread is not held up; exit() does not
		// wait for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				myreciever.UnRegisterDevice(SettingActivity.this, userName, pass);
			}
		}).start();
		
		exit();
	}

	@Override
	public void onTurn(boolean value) {
		// Each turn of the toggle is saved at once; there is no separate save step.
		app.setAutoupload(value);
		
	}

	private void animatedStartActivity() {
		ActivitySwitcher.animationOut(findViewById(R.id.container), getWindowManager(),
				new ActivitySwitcher.AnimationFinishedListener() {

					@Override
					public void onAnimationFinished() {
						finish();
						// Passing 0, 0 turns off the default window transition, since the custom
						// animation has already played.
						overridePendingTransition(0, 0);
					}
				});
	}
}
