/*
 * Shows a non-cancelable alert whose text is the "message" extra. Pressing OK sets shared static
 * flags in Statics and finishes the activity, so the caller learns the choice only through those
 * flags.
 */
package org.fenvatro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.fenvatro.android.utils.Statics;

public class DialogUpdate extends Activity {
	AlertDialog alertDialog ;
	/**
	 * Stays false unless the launching intent carries an "isMainActivity" extra. When false, the
	 * OK handler leaves Statics.isLaterSelected untouched.
	 */
	boolean isMainActivity ;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.activity_dialog_update);
		
		final Bundle bundle = getIntent().getExtras();
		final String message = bundle.getString("message") ;
		
		if (bundle.containsKey("isMainActivity")) {
			isMainActivity = bundle.getBoolean("isMainActivity") ;
		}
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Fenvatro");
        builder.setMessage(getString(R.string.update_prompt));
        // Replaces the prompt set just above, so the dialog shows only the passed message.
        builder.setMessage(message);
        
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	if (isMainActivity) {
            		Statics.isLaterSelected = false ;
				}
            	
            	Statics.isUpdateNowSelected = true ;
            	closeDialog() ;
            }
        });
        
        
        alertDialog = builder.create();
        alertDialog.show();
	}
	
	
	void closeDialog() {
		finish();
	}

}
