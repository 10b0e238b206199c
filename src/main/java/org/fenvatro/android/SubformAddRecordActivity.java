/*
 * Shows the questions of one subform record as a list and lets the user open a question to answer
 * it or go back to the parent form. onCreate fills a LastStatusSaveControl from the launching
 * Intent. init then wires the views and the back button, and getData starts GetSubformRecordData,
 * which reads the questions and the prior attempt from DBAdapter off the UI thread and hands them
 * to a QuestionAdapter. statusSave carries the form and subform ids, the titles and the attempt id
 * between screens, and its close-accidently flag is cleared only in onItemClick.
 * oldSubFormQuestionList and oldAttempt are sent along with each question tap, and the discard
 * path restores from them.
 */
package org.fenvatro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.Objects.QuestionExtra;
import org.fenvatro.android.Objects.QuestionExtraOldData;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.adapters.QuestionAdapter;
import org.fenvatro.android.controls.LastStatusSaveControl;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.logic.QuestionLogic;
import org.fenvatro.android.utils.FenvatroError;
import org.fenvatro.android.utils.Statics;
import org.fenvatro.android.webservices.FenvatroRequest;

public class SubformAddRecordActivity extends Activity implements AdapterView.OnItemClickListener {

	private ListView list_records;
	private SaveControl app;

	private GetSubformRecordData task;
	private QuestionAdapter adapter;
	private ImageView imvBack;
	private TextView tv_title_bar, tvNodata, tv_title_back;
	private DBAdapter mDB;
	
	 private FenvatroRequest mRequest;
	 
	 private LastStatusSaveControl statusSave;
	 long adapterAttemptId = -1;
	 
	/**
	 * Set only when the launching Intent carries "oldSubFormQuestionList"; while it is null the
	 * back button never shows the save prompt.
	 */
	ArrayList<QuestionExtraOldData> oldSubFormQuestionList;
	/**
	 * Loaded in doInBackground from statusSave's attempt id, then read on the UI thread by the
	 * discard handler and passed on in onItemClick.
	 */
	Attempt oldAttempt;
	/**
	 * Defaults to false and becomes true only when the Intent carries Keys.isDataChanged set to
	 * true; together with oldSubFormQuestionList it gates the save prompt.
	 */
	boolean isDataChanged;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_subform);

		statusSave = new LastStatusSaveControl(this);
		// When the flag is not set, the form and subform settings are taken fresh from the Intent
		// and replace what statusSave held.
		if(!statusSave.isCloseAccidently()){
			statusSave.setSubformID(getIntent().getLongExtra(Keys.SUBFORM_ID, -1));
			statusSave.setFormTitle(getIntent().getStringExtra(Keys.FORM_TITLE));
			statusSave.setFormID(getIntent().getLongExtra(Keys.FORM_ID, -1));
			statusSave.setSubKeyWord(getIntent().getStringExtra(Keys.SUBFORM_KEY));
			statusSave.setReview(getIntent().getBooleanExtra(Keys.FROM_REVIEW, false));
			adapterAttemptId = getIntent().getLongExtra(Keys.ATTEMPT, -1);
		}
		
		if (getIntent() != null) {
			// Subform id, key and review flag are written again whatever the flag says, so they
			// always follow the latest launch.
			statusSave.setSubformID(getIntent().getLongExtra(Keys.SUBFORM_ID, -1));
			statusSave.setSubKeyWord(getIntent().getStringExtra(Keys.SUBFORM_KEY));
			statusSave.setReview(getIntent().getBooleanExtra(Keys.FROM_REVIEW, false));
			
			// adapterAttemptId then takes statusSave's attempt, unless an "adapterAttemptId" extra
			// overrides it.
			adapterAttemptId = statusSave.getAttempt();

			if(getIntent().getExtras()!=null)
			{
				if(getIntent().getExtras().containsKey("adapterAttemptId"))
					adapterAttemptId = getIntent().getLongExtra("adapterAttemptId", 0);

				if(getIntent().getExtras().containsKey("oldSubFormQuestionList"))
				{
					// The list arrives as a Serializable extra and is cast without a check; its
					// presence also sets the close-accidently flag.
					oldSubFormQuestionList = (ArrayList<QuestionExtraOldData>) getIntent().getExtras().get("oldSubFormQuestionList");
					statusSave.setCloseAccidently(true);
				}

				if(getIntent().getExtras().containsKey(Keys.isDataChanged))
				{
					isDataChanged  = getIntent().getExtras().getBoolean(Keys.isDataChanged);
				}
			}

		}
		// init must run before getData, because the task uses app and mDB and then fills
		// list_records and tvNodata, all of which init sets up.
		init();
		getData();

		// The flag stays true after setup until onItemClick clears it, just before moving to a
		// question screen.
		statusSave.setCloseAccidently(true);
	}
	/**
	 * Hides the soft keyboard for the focused view; with no focused view it does nothing, and any
	 * exception is printed and swallowed.
	 */
	private void HideKeyBoard()
	{
		try{ 
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 


			if(getCurrentFocus()!=null)
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Holds the back-button prompt so that its neutral Cancel button can dismiss it.
	 */
	AlertDialog mDialog;

	/**
	 * Binds the views and creates SaveControl, FenvatroRequest and DBAdapter; the settings button
	 * and the back title are hidden, and the title bar shows the subform key word.
	 */
	private void init() {

		tv_title_bar = (TextView) findViewById(R.id.tv_title_bar);
		tv_title_bar.setSelected(true);
		tvNodata = (TextView) findViewById(R.id.tv_no_data);

		tv_title_bar.setText(statusSave.getSubKeyWord());
		imvBack = (ImageView) findViewById(R.id.imv_back);

		Button btnSetting = (Button) findViewById(R.id.btn);
		btnSetting.setVisibility(View.GONE);
		imvBack.setVisibility(View.VISIBLE);

		tv_title_back = (TextView) findViewById(R.id.tv_back);
		tv_title_back.setText(statusSave.getFormTitle());
		tv_title_back.setVisibility(View.GONE);

		list_records = (ListView) findViewById(R.id.list_sub_records);

		app = new SaveControl(this);
		mRequest = new FenvatroRequest(this);
		mDB = new DBAdapter(this);

		list_records.setOnItemClickListener(this);

		imvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SubformAddRecordActivity.this);
				statusSave.setCloseAccidently(true);

				// When Keys.CURRENT_SUBFORM_RECORD_ID is missing it reads as -1, and no prompt opens.
				final long recordId = sharedPreferences.getLong(Keys.CURRENT_SUBFORM_RECORD_ID, -1);
				// Falls back to 0 when absent and is passed to updateSubAtempt on discard.
				final long parentRecordID = sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, 0);
				if (recordId != -1 && oldSubFormQuestionList!=null && isDataChanged) {
					AlertDialog.Builder alert = new AlertDialog.Builder(SubformAddRecordActivity.this);

					alert.setTitle(getString(R.string.incomplete_record));
					alert.setMessage(getString(R.string.save_record_que));
					mDialog = alert.create();

					alert.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							// Discard acts only for a positive record id; for 0 or other negative
							// ids the dialog simply closes and the screen stays.
							if (recordId > 0) {
								
								// Restores the attempt row loaded in doInBackground, tagging it
								// with the "fenvatro_no" flag.
								if (oldAttempt!=null) mDB.updateSubAtempt(oldAttempt.getUserID(), oldAttempt.getFormID(), recordId, parentRecordID,  oldAttempt.getStartRecordTime(), oldAttempt.getUpload(),  oldAttempt.getPriority(), "fenvatro_no");
								
								boolean isEmptyRecord = true;
								
								// Any non-empty old answer marks the record as non-empty; for
								// example, answers "", "" and "5" leave isEmptyRecord false, so
								// the record is kept.
								for (int i = 0; i < oldSubFormQuestionList.size(); i++) {
								
									QuestionExtraOldData question = oldSubFormQuestionList.get(i);
									
									if(!question.getAnswer().equals(""))
									{
										isEmptyRecord = false;
									}
								}
								
								// a record with no answers at all is removed on discard
								if(isEmptyRecord)
								{
									mDB.deleteSubAttempt(recordId);
									mDB.deleteAnswer(recordId);
								}
								
								exit();
							}
						}
					});

					// Save only navigates back through exit and writes nothing here.
					alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							exit();
						}
					});

					alert.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mDialog.dismiss();
						}
					});

					mDialog = alert.create();
					mDialog.show();

				} else {
					statusSave.setCloseAccidently(true);
					// Unlike exit(), this path also puts Keys.POS; both take their position from
					// CURRENT_FORM_POS, with 0 when it is absent.
					Intent i  = new Intent(SubformAddRecordActivity.this, DetailQuestionActivity.class);
					i.putExtra(Keys.POS, sharedPreferences.getInt(Keys.CURRENT_FORM_POS, 0));
					i.putExtra(Keys.FROM_REVIEW, statusSave.isReview());
					i.putExtra(Keys.FORM_ID, statusSave.getFormID());
					i.putExtra(Keys.FORM_TITLE, statusSave.getFormTitle());
					i.putExtra(Keys.ATTEMPT, statusSave.getAttempt());
					i.putExtra(Keys.SUBFORM_KEY, statusSave.getSubKeyWord());
					i.putExtra(Keys.SUBFORM_POS, sharedPreferences.getInt(Keys.CURRENT_FORM_POS, 0));
					startActivity(i);
				}
			}
		});

	}

	/**
	 * Cancels any running load before starting a new one; a cancelled AsyncTask skips
	 * onPostExecute, so only the latest task fills the list.
	 */
	private void getData() {
		if(task!=null) task.cancel(true);
		task = new GetSubformRecordData();
		task.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		HideKeyBoard();
		if(adapter==null||adapter.getCount()<1){
			return;
		}
		TextView tvAn = (TextView) view.findViewById(R.id.tv_answer);
		
		if(tvAn.getText().toString().equals(getString(R.string.skip))) return;
		
		// Clearing the flag makes the next onCreate reload the form ids from its Intent instead of
		// keeping the saved ones.
		statusSave.setCloseAccidently(false);
		Intent i = new Intent(this, DetailSubformQuestion.class);
		i.putExtra(Keys.SUBFORM_ID, statusSave.getSubformID());
		i.putExtra(Keys.FORM_ID, statusSave.getFormID());
		i.putExtra(Keys.FORM_TITLE, statusSave.getFormTitle());
		i.putExtra(Keys.ATTEMPT, statusSave.getAttempt());
		i.putExtra(Keys.SUBFORM_KEY, statusSave.getSubKeyWord());
		i.putExtra(Keys.START_TIME, statusSave.getStartTime());
		i.putExtra(Keys.POS, pos);
		i.putExtra(Keys.FROM_REVIEW, statusSave.isReview());
		i.putExtra("oldSubFormQuestionList", oldSubFormQuestionList);
		i.putExtra("oldAttempt", oldAttempt);
		
		startActivity(i);
		finish();
	}

	
	@Override
	public void onBackPressed() {
		exit();
	}

	/**
	 * Starts DetailQuestionActivity with the ids, title, attempt and subform key from statusSave,
	 * and with the position stored under CURRENT_FORM_POS; it does not finish this activity.
	 */
	private void exit() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		Intent i = new Intent(this, DetailQuestionActivity.class);
		i.putExtra(Keys.SUBFORM_POS, sharedPreferences.getInt(Keys.CURRENT_FORM_POS, 0));
		i.putExtra(Keys.FROM_REVIEW, statusSave.isReview());
		i.putExtra(Keys.FORM_ID, statusSave.getFormID());
		i.putExtra(Keys.FORM_TITLE, statusSave.getFormTitle());
		i.putExtra(Keys.ATTEMPT, statusSave.getAttempt());
		i.putExtra(Keys.SUBFORM_KEY, statusSave.getSubKeyWord());
		i.putExtra(Keys.SUBFORM_POS, sharedPreferences.getInt(Keys.CURRENT_FORM_POS, 0));
		startActivity(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Statics.isUpdateNowSelected) {
			if (Statics.isUpdateNowSelected) {
				// With Statics.isUpdateNowSelected set, returning here brings AddRecordActivity
				// forward, reusing an instance already in the task if there is one.
				Intent addRecAct = new Intent(this, AddRecordActivity.class);
				addRecAct.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(addRecAct);
			}
		}
	}
	/**
	 * Filled by doInBackground and read by onPostExecute; it is cleared before each reload.
	 */
	private ArrayList<QuestionExtra> questions;
	/**
	 * Shows a non-cancelable progress dialog, loads in the background, then dismisses the dialog
	 * and sets the list adapter.
	 */
	public class GetSubformRecordData extends AsyncTask<String, Void, FenvatroError> {

		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			if (pd == null || !pd.isShowing()) {
				pd = new ProgressDialog(SubformAddRecordActivity.this);
				pd.setCancelable(false);
				pd.setMessage(getString(R.string.loading_data));
				pd.show();
			}

		}

		@Override
		protected FenvatroError doInBackground(String... params) {

			if (questions != null && questions.size() > 0)
				questions.clear();

			// The subform and attempt ids come straight from the Intent, with -1 when missing, not
			// from statusSave.
			questions = mDB.getQuestionExtras(
					app.getUserName(),
					getIntent().getLongExtra(
							Keys.SUBFORM_ID,
							-1),getIntent().getLongExtra(Keys.ATTEMPT, -1));
			
			oldAttempt = mDB.getAttempt(statusSave.getAttempt());
	
			// With the hide-skip setting on, questions whose relevance rule does not evaluate to
			// "true" are dropped before display.
			if(app.isHideSkip())
				questions = filterList(questions);
			
			// The load reports success; any other code would show a toast and return to the parent
			// form.
			return FenvatroError.MOBILE_RESPONSE_SUCCESS_CODE;
		}

		@Override
		protected void onPostExecute(FenvatroError error) {
			if (pd != null)
				pd.dismiss();

			if (error != FenvatroError.MOBILE_RESPONSE_SUCCESS_CODE) {
				Toast.makeText(SubformAddRecordActivity.this, getString(R.string.cant_get_data) + error.getDescription(), Toast.LENGTH_SHORT).show();
				exit();

			} else {
				// A null or empty result sets a null adapter and shows the no-data text, and
				// onItemClick then ignores taps.
				if (questions != null && questions.size() > 0) {
					adapter = new QuestionAdapter(SubformAddRecordActivity.this, questions);
					tvNodata.setVisibility(View.GONE);
				} else {
					adapter = null;
					tvNodata.setVisibility(View.VISIBLE);
				}
				list_records.setAdapter(adapter);
			}

		}

	}
	
	/**
	 * Remove questions where the relevance logic result is not true.
	 */
	private ArrayList<QuestionExtra> filterList(ArrayList<QuestionExtra> fullList) {
		ArrayList<QuestionExtra> lst = new ArrayList<QuestionExtra>(fullList.size());
		// QuestionLogic is built over the output list being filled, not over fullList.
		QuestionLogic questionLogicService = new QuestionLogic(lst);

		for (int i = 0; i < fullList.size(); i++) {
			QuestionExtra iterable_element = (QuestionExtra) fullList.get(i);
			String iterableQuestionRelevant = iterable_element.getRelevent();
			// Questions with a null or empty rule are always kept; the others are kept only when
			// evaluation returns "true". For example, rules "", A giving "true" and B giving
			// "false" keep the first two.
			if (iterableQuestionRelevant != null && iterableQuestionRelevant.length() > 0) {
				if (questionLogicService.evaluateRelevance(iterableQuestionRelevant).equals("true")) {
					lst.add(iterable_element);
				}
			} else {
				lst.add(iterable_element);
			}
		}
		return lst;
	}
}
