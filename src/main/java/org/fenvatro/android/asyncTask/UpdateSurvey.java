/*
 * Refreshes the stored form list and then downloads one form chosen in preferences, behind a
 * non-cancelable progress dialog. Online, the user's stored forms are deleted and rewritten from
 * the server list, keeping each form's favorite value. The task's result is then the result of
 * that single form request. Offline, nothing is stored and the result is
 * FENVATRO_NO_CONECT_TO_SERVER. onPostExecute reopens the main screen's current list and clears
 * the form-list update flag.
 */
package org.fenvatro.android.asyncTask;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;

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

public class UpdateSurvey extends AsyncTask<String, Void, FenvatroError>
{

	ProgressDialog pd;
	private boolean isRunning = false;
	FenvatroRequest mRequest;
	MainActivity instance;
	SaveControl app;
	MySharedPreferences preferences;
	boolean isCreate;

	public UpdateSurvey(MainActivity instance, boolean isCreate) {
		app = new SaveControl(instance);
		this.instance = instance;
		this.mRequest = new FenvatroRequest(instance);
		preferences = new MySharedPreferences(instance);
	}
	
	@Override
	protected void onPreExecute()
	{
		isRunning = true;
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
		FenvatroError error = FenvatroError.FENVATRO_NO_CONECT_TO_SERVER;
		if(Statics.isNetworkAvailable(instance))
		{
			DBAdapter mDB = new DBAdapter(instance);
			ArrayList<Form> formList = mRequest.formlist(app.getUserName(),app.getPassword());
			mDB.deleteForm(app.getUserName());
			for (Form form : formList)
			{
				// A form with no favorite value is stored as 'fenvatro_no'.
				String isFavorite = form.getFav() ;
				if (isFavorite == null)
				{
					isFavorite =  "fenvatro_no";
				}
				mDB.createForm(app.getUserName(), form.getID(), form.getTitle(), form.getUrl(), 
						form.getLastMod(), isFavorite,  "fenvatro_no");
			}
			
			// The form id comes from preferences.getFormIdToUpdate(), and this request's result
			// becomes the task's result.
			error = new FenvatroRequest(instance).formlistRequest(app.getUserName(),
					app.getPassword(),
					preferences.getFormIdToUpdate(),
					"fenvatro_yes",
					0);
			
		}
		return error;
	}

	protected void onPostExecute(FenvatroError error)
	{
		// An exception here is logged to Crashlytics instead of crashing. If it is thrown before
		// the last two lines, isRunning and the update flag keep their old values.
		try
		{
			if (pd != null && pd.isShowing())
			{
				pd.dismiss();
			}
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
		}catch(Exception ex)
		{
			Crashlytics.logException(ex);
		}
	}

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
		
		// As in GetFormData, the dialog is left alone when the activity is finishing.
		if (pd != null && !instance.isFinishing() && pd.isShowing())
		{
			pd.dismiss();
		}
		super.onCancelled();
	}
}
