/*
 * Requests an access token on a worker thread with the saved user name and password, parses it
 * from the XML reply and stores it. The task's result is the token. It is an empty string when the
 * reply is null or when the request or the parse throws.
 */
package org.fenvatro.android.asyncTask;

import android.content.Context;
import android.os.AsyncTask;

import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.succint.ParseToken;
import org.fenvatro.android.webservices.FenvatroRequest;

public class GetToken extends AsyncTask<Void, Void, String>
{
	Context context;
	SaveControl saveControl;

	public GetToken(Context context) {

		this.context = context;
		saveControl = new SaveControl(context);
	}

	@Override
	protected String doInBackground(Void... params)
	{
		String token = "";
		FenvatroRequest fenvatroRequest = new FenvatroRequest(context);
		try
		{
			String serverResponse = fenvatroRequest.tokenRequest(saveControl.getUserName(), saveControl.getPassword());
			if(serverResponse != null)
			{
				token = ParseToken.ParseXml(serverResponse);
				saveControl.setAccessToken(token);
			}
		}
		catch (Exception e)
		{
			// Failures are only printed; in that case setAccessToken is not reached, so the stored
			// token is unchanged.
			e.printStackTrace();
		}
		return token;
	}

	@Override
	protected void onPostExecute(String s)
	{
		super.onPostExecute(s);
	}
}
