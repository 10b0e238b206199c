/*
 * A click validates the trimmed fields, then the Login task sends them through FenvatroRequest off
 * the main thread. On success it records the user in the local database, stores the credentials in
 * SaveControl and requests a push registration id if none is stored. It then opens MainActivity,
 * starts GetToken and closes itself. On resume, a remembered user already known locally skips the
 * form.
 */
package org.fenvatro.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;

import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.asyncTask.GetToken;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.utils.FenvatroError;
import org.fenvatro.android.utils.RegisterMyReciever;
import org.fenvatro.android.utils.Statics;
import org.fenvatro.android.views.ACheckBox;
import org.fenvatro.android.webservices.FenvatroRequest;

public class LoginActivity extends Activity implements View.OnClickListener {

	private DBAdapter mDB;
	private EditText edt_idlogin, edt_pass;
	private ACheckBox cb_remember;
	private Button btnLogin;
	private ProgressDialog pd;
	private FenvatroRequest mRequest;
	/**
	 * Holds -1 until a login creates the local user or onResume finds one; rememberUser stores
	 * whatever value it holds.
	 */
	private long userID = -1;
	private SaveControl app;
	RegisterMyReciever RegisterReciever;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		init();
	}

	private void init() {
		mDB = new DBAdapter(this);
		mRequest = new FenvatroRequest(this);

		app = new SaveControl(this);
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);

		edt_idlogin = (EditText) findViewById(R.id.edt_idlogin);
		edt_pass = (EditText) findViewById(R.id.edt_pass);
		cb_remember = (ACheckBox) findViewById(R.id.cb_remember);
		cb_remember.setChecked(true);
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		RegisterReciever = new RegisterMyReciever(getApplicationContext());
	}

	@Override
	public void onClick(View v) {
		if (v == btnLogin) {
			String username = edt_idlogin.getText().toString().trim();
			String password = edt_pass.getText().toString().trim();

			if (username.equals("")) {
				edt_idlogin.setError(getString(R.string.login_nousername));
			} else if (password.equals("")) {
				edt_pass.setError(getString(R.string.login_nopass));
			} else if (username.length() > 0 && password.length() > 0) {

				edt_idlogin.setError(null);
				edt_pass.setError(null);

				if (Statics.isNetworkAvailable(this)) {
					// Arguments go as username then password, matching the indexes doInBackground
					// reads.
					new Login().execute(username, password);
				} else {
					MainActivity.showToast(this, getString(R.string.login_error));
				}
			} else {
				if (pd.isShowing()) {
					pd.dismiss();
				}
				MainActivity.showToast(this, getString(R.string.blank_field));
			}
		}

	}

	public class Login extends AsyncTask<String, Void, FenvatroError> {
		private String username = "", password = "";

		@Override
		protected void onPreExecute() {
			pd.setMessage(getString(R.string.logging));
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected FenvatroError doInBackground(String... params) {
			// Kept in fields so onPostExecute can create and remember the same user.
			username = params[0];
			password = params[1];
			return mRequest.loginRequest(username, password);
		}

		@Override
		protected void onPostExecute(FenvatroError error) {
			// Dismissed before any outcome is handled, so the dialog closes on success, failure
			// and exception alike.
			if (pd.isShowing())
				pd.dismiss();
			try {
				// Either of these two codes counts as a successful login; any other error shows
				// its description.
				if (error == FenvatroError.MOBILE_RESPONSE_SUCCESS_CODE
						|| error == FenvatroError.MOBILE_RESPONSE_TYPE_USER_VALID) {
					// login done
					userID = mDB.createUser(username);
					// Must follow createUser, because rememberUser saves the userID set on the
					// line above.
					rememberUser(username, password);
					// Registration is requested only when no registration id is stored.
					if (RegisterReciever.getRegistrationId(LoginActivity.this)
							.length() <= 0)
						RegisterReciever.registerInBackground();
					Intent i = new Intent(LoginActivity.this,
							MainActivity.class);
					startActivity(i);

					// From Honeycomb on, execute() runs tasks one at a time, so the thread pool
					// lets GetToken run alongside other tasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

						new GetToken(LoginActivity.this).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new GetToken(LoginActivity.this).execute();
					}

					// Closing the login screen keeps Back from returning to it after MainActivity
					// opens.
					finish();
				} else {
					MainActivity.showToast(LoginActivity.this,
							error.getDescription());
				}
			} catch (Exception e) {

				// Any exception in this handler ends in this generic toast, including a null
				// result reaching getDescription.
				MainActivity.showToast(LoginActivity.this,
						"Could not login now");
				Crashlytics.logException(e);
				e.printStackTrace();
			}
			super.onPostExecute(error);
		}
	}

	private void rememberUser(String username, String password) {
		// Credentials are saved even when the box is unchecked; the remember flag alone decides
		// whether onResume reuses them.
		app.setRemember(cb_remember.isChecked());
		app.setUserName(username);
		app.setPassword(password);
		app.setUserID(userID);
	}

	@Override
	protected void onResume() {
		edt_idlogin.setError(null);
		edt_pass.setError(null);
		super.onResume();
		if (app.isRemember()) {
			String username, password;

			username = app.getUserName();
			password = app.getPassword();

			cb_remember.setChecked(true);
			edt_idlogin.setText(username);
			edt_pass.setText(password);

			userID = mDB.checkUser(username);

			// A positive id means the remembered user already exists locally; otherwise the
			// filled-in form stays for a manual login.
			if (userID > 0) {

				app.setUserName(username);
				app.setPassword(password);
				app.setUserID(userID);

				Intent i = new Intent(this, MainActivity.class);
				startActivity(i);
				finish();

			}

		}

	}
}
