/*
 * Parses a form-list XML string on a worker thread with a SAX parser and FormHandler, and adds
 * each form to the database for the given user. Afterwards the main screen reopens its current
 * form list. The form-list update flag is cleared only when parsing and storing both finished.
 */
package org.fenvatro.android.asyncTask;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.fenvatro.android.MainActivity;
import org.fenvatro.android.Objects.Form;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.utils.FormHandler;
import org.fenvatro.android.utils.MySharedPreferences;
import org.xml.sax.InputSource;

public class UpdateLoader extends AsyncTask<Void, Void, Void>
{

	String formXml;
	String username;
	MainActivity instance;
	DBAdapter mDB;
	MySharedPreferences preferences;
	private boolean updated;
	public UpdateLoader(String formXml, String username, MainActivity instance) {
		mDB = new DBAdapter(instance);
		this.formXml = formXml;
		this.username = username;
		this.instance = instance;
		preferences = new MySharedPreferences(instance);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		 {
			InputSource inputSource = new InputSource(new StringReader(formXml));
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Reject DOCTYPE declarations where the parser supports it
			try
			{
				// A parser that does not know this feature throws; that is ignored so parsing goes
				// on with the parser's defaults.
				spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception ignored) {
			}
			SAXParser sp = spf.newSAXParser();
			FormHandler formHandler = new FormHandler();
			sp.parse(inputSource, formHandler);
			ArrayList<Form> formList = formHandler.getForms();
			// The user's stored forms are not deleted first, unlike the refresh in GetFormData.
			for(Form form : formList)
			{
				mDB.createForm(username, form.getID(), form.getTitle(), form.getUrl(), 
						form.getLastMod(), "fenvatro_no",  "fenvatro_no");
			}
			// Reached only when every form is stored; any exception skips this and is sent to
			// Crashlytics instead.
			updated = true;
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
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
		// A list that failed to load is asked for again on the next resume.
		if (updated)
			preferences.setIsFormListUpdateRequired(false);
	}

}
