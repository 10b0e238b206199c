/*
 * Refreshes the user's stored form list from the server while a non-cancelable progress dialog is
 * shown, then reopens whichever form list the main screen was on. With a network, a non-empty
 * server list replaces the stored forms for that user; without one, nothing is stored.
 * onPostExecute reopens the list and clears the form-list update preference whatever the result.
 */
package org.fenvatro.android.asyncTask;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.fenvatro.android.MainActivity;
import org.fenvatro.android.Objects.Form;
import org.fenvatro.android.R;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.utils.FenvatroError;
import org.fenvatro.android.utils.MySharedPreferences;
import org.fenvatro.android.utils.Statics;
import org.fenvatro.android.webservices.FenvatroRequest;

public class GetFormData extends AsyncTask<String, Void, FenvatroError>
{
	ProgressDialog pd;
	private boolean isRunning = false;
	FenvatroRequest mRequest;
	MainActivity instance;
	SaveControl app;
	MySharedPreferences preferences;
	boolean isCreate;

	public GetFormData(MainActivity instance, boolean isCreate) {
		app = new SaveControl(instance);
		this.instance = instance;
		this.mRequest = new FenvatroRequest(instance);
		preferences = new MySharedPreferences(instance);
	}
	
	@Override
	protected void onPreExecute()
	{
		isRunning = true;
		// A new dialog is made only when none is showing, and it is not shown for an activity that
		// is finishing.
		if (pd == null || !pd.isShowing())
		{
			pd = new ProgressDialog(instance);
			pd.setCancelable(false);
			pd.setMessage(instance.getString(R.string.loading_data));
			if (!instance.isFinishing())
			{
				pd.show();
			}
		}
	}

	@Override
	protected FenvatroError doInBackground(String... params)
	{
		// Only the offline branch changes this value, setting it to MOBILE_RESPONSE_SUCCESS_CODE.
		FenvatroError error = FenvatroError.FENVATRO_UNKNOWN_ERROR;
		
		if(Statics.isNetworkAvailable(instance))
		{
			isCreate = false;
			
			DBAdapter mDB = new DBAdapter(instance);
			
			ArrayList<Form> formList = mRequest.formlist(app.getUserName(),app.getPassword());
			
			// Existing forms are replaced only by a list that came back; a failed request
			// returns none and leaves the stored forms as they are.
			if (formList != null && formList.size() > 0)
			{
				mDB.deleteForm(app.getUserName());
				for (Form form : formList)
				{
					// Each form is stored under the user name with both trailing flags set to
					// 'fenvatro_no'.
					mDB.createForm(app.getUserName(), form.getID(), form.getTitle(), form.getUrl(), form.getLastMod(), "fenvatro_no",  "fenvatro_no");
				}
			}
			
		} else {
			
			error = FenvatroError.MOBILE_RESPONSE_SUCCESS_CODE;
		}
		return error;
	}

	protected void onPostExecute(FenvatroError error)
	{
		
		if (pd != null && pd.isShowing())
		{
			pd.dismiss();
		}
		if (error != FenvatroError.MOBILE_RESPONSE_SUCCESS_CODE)
		{
		}
		
		// Reopens the favorites when the current button is the favorites button, and all forms
		// otherwise.
		if(instance.btn_current != null && instance.btn_current.equals(instance.btn_fav_form))
		{
			instance.openFavoriteForms();
		}
		else
		{
			instance.openAllForms();
		}
		
		isRunning = false;
		preferences.setIsFormListUpdateRequired(false);
	}

	/**
	 * True from onPreExecute until onPostExecute. onCancelled leaves it set, so after a cancel
	 * only setRunning(false) clears it.
	 */
	public boolean isRunning()
	{
		return isRunning;
	}

	public void setRunning(boolean isRunning)
	{
		this.isRunning = isRunning;
	}

	@Override
	protected void onCancelled() {
		
		// The dialog is left alone when the activity is finishing.
		if (pd != null && !instance.isFinishing() && pd.isShowing())
		{
			pd.dismiss();
		}
		super.onCancelled();
	}
}
