/*
 * Sends every unsent attempt for one user and form to another app as a broadcast, on a background
 * thread, with a progress dialog shown while it works. onPreExecute shows the dialog.
 * doInBackground loads the attempts from the database, turns each into a record string, pairs it
 * with its form specification and hands both to exportToSuccint, which broadcasts them and marks
 * the attempt exported. doInBackground returns a marker string, and onPostExecute uses it to
 * decide whether to tell the user there was nothing to export. The context must be an Activity,
 * because onPreExecute casts it.
 */
package org.fenvatro.android.succint;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;

import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.R;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.controls.Export;

public class ExportSuccinctTask extends AsyncTask<Void, String, String> {

	DBAdapter dbAdapter;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute; both of these run on the UI thread.
	 */
	private ProgressDialog pd;
	private final long formID;
	private final String userID;
	Context context;

	public ExportSuccinctTask(long formid, String userID, Context context) {
		this.formID = formid;
		this.userID = userID;
		this.context = context;
		this.dbAdapter = new DBAdapter(context);
	}

	@Override
	protected String doInBackground(Void... params) {
		String result = "";
		ArrayList<Attempt> lstAttempt = this.dbAdapter.getUnsentAttempts(
				userID, formID, true);
		if (lstAttempt != null && lstAttempt.size() > 0) {
			// Only these two literal markers are ever returned, and onPostExecute compares against
			// the "no" one.
			result = "fenvatro_yes";
			Export export = new Export(context);
			for (Attempt attempt : lstAttempt) {
				String record = export.exportToSuccinct(attempt);
				String formSpec = dbAdapter.getFormSpec(attempt.getFormID());
				// An attempt whose record or form spec comes back empty is skipped, so
				// updateSuccinctExport is never called for it.
				if (record.length() > 0 && formSpec.length() > 0) {
					exportToSuccint(record, formSpec, attempt.getFormID(),
							attempt.getID(), userID);
				}				
			}
		} else {
			result = "fenvatro_no";
		}
		return result;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (pd == null || !pd.isShowing()) {
			pd = new ProgressDialog(context);
			pd.setCancelable(false);
			pd.setMessage(context.getString(R.string.exporting));
			// The dialog is not shown while the activity is finishing, because showing a window
			// for a closing activity can fail.
			if (!((Activity) context).isFinishing()) {
				pd.show();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (pd != null && pd.isShowing())
			pd.dismiss();
		if ("fenvatro_no".equals(result)) {
			Toast.makeText(context,
					context.getString(R.string.export_succint_no),
					Toast.LENGTH_LONG).show();
		}
	}

	public void exportToSuccint(String recordXml, String formXml, long formid,
			long recordId, String username) {
		final String ACTION = "org.servalproject.succinctdata.ReceiveNewFenvatroRecord";
		final String EXTRA_SUCCINCT_UUID = "recordUUID";
		final String EXTRA_SUCCINCT_XML = "recordData";
		final String EXTRA_SUCCINCT_BUNDLE_CONTENTS = "recordBundle";
		final String EXTRA_SUCCINCT_FORM_SPECIFICATION = "formSpecification";

		Intent intent = new Intent();

		try {
			String device_id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			// The id is "<device id>-<record id>" when ANDROID_ID is available, and otherwise
			// "<username>-<form id>-<record id>"; for example, user "ann", form 7 and record 42
			// give "ann-7-42".
			intent.putExtra(EXTRA_SUCCINCT_UUID, device_id == null ? username
					+ "-" + formid + "-" + recordId : device_id + "-"
					+ recordId);
			intent.putExtra(EXTRA_SUCCINCT_XML, removeImage(recordXml));
			intent.putExtra(EXTRA_SUCCINCT_BUNDLE_CONTENTS,
					"contents of ZIP file or other representation of completed record, including any images and other large media");
			intent.putExtra(EXTRA_SUCCINCT_FORM_SPECIFICATION, formXml);
			intent.setAction(ACTION);
			// Because the package is set, only that one app receives the broadcast.
			intent.setPackage("org.servalproject.sam");
			context.sendBroadcast(intent);
			// Runs only if sendBroadcast returns normally; any exception in this block is printed,
			// and the record is then left unmarked.
			dbAdapter.updateSuccinctExport(recordId);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Strips every <encodedString> element (embedded image data) from the record
	private String removeImage(String string) {
		// Each pass cuts from the first opening tag through the first closing tag, so
		// "a<encodedString>xyz</encodedString>b" becomes "ab". It then searches again until no
		// opening tag remains.
		int index = string.indexOf("<encodedString>");
		while (index > -1) {			
			int end = string.indexOf("</encodedString>");
			String tmp1 = string.substring(0, index);
			String tmp2 = string.substring(end + "</encodedString>".length());
			string = tmp1 + tmp2;
			index = string.indexOf("<encodedString>");			
		}
		return string;
	}
	

}
