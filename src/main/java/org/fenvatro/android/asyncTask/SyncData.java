/*
 * Walks the user's stored forms and, for each one flagged in preferences as needing an update,
 * shows a toast and asks the server for that form again. A non-cancelable progress dialog covers
 * the run. The static isRunning flag and the global update flags in Statics are set and cleared
 * around it. Offline, no form is requested.
 */
package org.fenvatro.android.asyncTask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import org.fenvatro.android.Objects.Form;
import org.fenvatro.android.R;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.utils.FenvatroError;
import org.fenvatro.android.utils.MySharedPreferences;
import org.fenvatro.android.utils.Statics;
import org.fenvatro.android.webservices.FenvatroRequest;

public class SyncData extends AsyncTask<String, Void, FenvatroError> {
	
	Activity act;
	private ProgressDialog pd;
	FenvatroRequest mRequest;
	SaveControl app;
	DBAdapter mDB;
	/**
	 * Static, so every instance shares it and other code can read it without a reference to the
	 * task.
	 */
	public static boolean isRunning;
	
	
	public SyncData(Activity act) {
	
		this.act = act;
		this.mRequest = new FenvatroRequest(act);
		this.app = new SaveControl(act);
		mDB = new DBAdapter(act);
	}
	
	@Override
	protected void onPreExecute() {
		
		isRunning = true;
		
		if(pd == null || !pd.isShowing())
		{
			pd = new ProgressDialog(act);
			pd.setCancelable(false);
			pd.setMessage(act.getString(R.string.forms_updating));
			pd.show();
		}
	}

	@Override
	protected FenvatroError doInBackground(String... params) {
		
		if(Statics.isNetworkAvailable(act))
		{
			final ArrayList<Form> formList = mDB.getForms(app.getUserName(), null);
			
			for (int i = 0; i < formList.size(); i++)
			{
				MySharedPreferences preferences = new MySharedPreferences(act);
				
				final boolean needToUpdate = preferences.getIsUpdateRequired(formList.get(i).getID());
				if(needToUpdate)
				{
					final String formName = formList.get(i).getTitle();
					// doInBackground runs off the UI thread, so the toast is posted to that
					// thread; formName is final so the runnable can capture it.
					act.runOnUiThread(new Runnable()
					{
						
						@Override
						public void run() {
							
							Toast.makeText(act, "Updating "+formName, Toast.LENGTH_SHORT).show();
							
						}
					});
					
					mRequest.formlistRequest(app.getUserName(), app.getPassword(), formList.get(i).getID(), "fenvatro_yes",  0);
				}
			}
		}
		
		// The reply of each form request is not used here; the task returns
		// MOBILE_RESPONSE_SUCCESS_CODE on every path.
		return FenvatroError.MOBILE_RESPONSE_SUCCESS_CODE;
	}

	@Override
	protected void onPostExecute(FenvatroError error) {
		
		if(pd != null)
		{
			pd.dismiss();
		}
		
		if(error != FenvatroError.MOBILE_RESPONSE_SUCCESS_CODE)
		{
			Toast.makeText(act, act.getString(R.string.cant_get_data) +  error.getDescription(), Toast.LENGTH_SHORT).show();
		}
		
		// Both global update flags are cleared after every run.
		Statics.isUpdateNowSelected = false;
		Statics.isUpdateRequired = false;
		
		isRunning = false;
		
	}

	@Override
	protected void onCancelled() {
		
		if(pd != null)
			pd.dismiss();
		super.onCancelled();
	}
}
