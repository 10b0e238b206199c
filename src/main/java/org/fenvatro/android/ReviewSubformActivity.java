/*
 * Lists the saved records of one subform that belong to the parent record whose ID is stored in
 * default shared preferences under CURRENT_RECORD_ID. Unlike ReviewActivity, onCreate always
 * copies the subform ID, subform key, form title and form ID from the intent into
 * LastStatusSaveControl, and the adapter is an instance field. Each onResume runs GetAttemptData,
 * which queries the subform records and swaps in a new ReviewSubFormAdapter. A tap stores the
 * chosen record ID in shared preferences and then opens SubformAddRecordActivity. A long press
 * opens the delete dialog, and back starts DetailQuestionActivity for the parent form.
 */
package org.fenvatro.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.adapters.ReviewSubFormAdapter;
import org.fenvatro.android.controls.DeleteRecordDialog;
import org.fenvatro.android.controls.LastStatusSaveControl;
import org.fenvatro.android.controls.SaveControl;

public class ReviewSubformActivity extends Activity implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	/**
	 * The load in flight, which getData cancels before starting a new one.
	 */
	private GetAttemptData task;
	private TextView tvNodata ;
	private TextView tv_delete ;
	private LastStatusSaveControl statusSave;
	private TextView tv_title_bar;
	private ImageView imvBack;
	private ListView list_reviews;
	private DBAdapter mDB;
	private SaveControl app;
	private DeleteRecordDialog dialog_delete;  
	private ReviewSubFormAdapter adapter;
	
	/**
	 * Shared Preferences holding the current record ids
	 */
	SharedPreferences sharedPreferences;
	SubformPromptUI subformPrompt = new SubformPromptUI();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_subform);
		statusSave = new LastStatusSaveControl(this);
			statusSave.setSubformID(getIntent().getLongExtra(Keys.SUBFORM_ID, -1));

			statusSave.setSubKeyWord(getIntent().getStringExtra(Keys.SUBFORM_KEY));
			statusSave.setFormTitle(getIntent().getStringExtra(Keys.FORM_TITLE));
			statusSave.setFormID(getIntent().getLongExtra(Keys.FORM_ID, -1));
			// Set on every entry, and cleared by the tap and long-press handlers before they
			// leave.
			statusSave.setCloseAccidently(true);
		// The application context yields the same default preference file as any activity context,
		// so this field and the local lookup in onItemClick see the same values.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Initialize all variable 
	 */
	private void init() {
		tv_title_bar = (TextView)findViewById(R.id.tv_title_bar);
		// The title bar shows the subform key word, not the form title.
		tv_title_bar.setText(statusSave.getSubKeyWord());
		tv_title_bar.setSelected(true);
		tvNodata = (TextView)findViewById(R.id.tv_no_data);
		imvBack = (ImageView)findViewById(R.id.imv_back);
		imvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
				
			}
		});
		Button btn = (Button)findViewById(R.id.btn);
		btn.setVisibility(View.GONE);
		list_reviews = (ListView)findViewById(R.id.list_sub_records);		
		mDB = new DBAdapter(this);
		app = new SaveControl(this);

		tv_delete = (TextView)findViewById(R.id.tv_delete_data);
		list_reviews.setOnItemClickListener(this);

		list_reviews.setOnItemLongClickListener(this);
	}

	/**
	 * This method is initiator of get data from DB in background thread 
	 */
	private void getData(){
		// A cancelled task skips onPostExecute, so only the newest load sets the adapter.
		if(task!=null)
			task.cancel(true);
		task = new GetAttemptData();
		task.execute();
	}

	/**
	 * This method will be launched when user click in 
	 * any record
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter is null when the last load returned no rows, so taps are ignored then.
		if(adapter != null){
			statusSave.setCloseAccidently(false);
			Attempt attempt = adapter.getItem(position);	

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

			SharedPreferences.Editor editor = sharedPreferences.edit();
			// commit() writes synchronously, so the record ID is already stored when the next
			// screen is started.
			editor.putLong(Keys.CURRENT_SUBFORM_RECORD_ID, attempt.getID()); 
			editor.commit();
			// This reads the literal key Keys.CURRENT_SUBFORM_RECORD_ID; it only matches the write
			// above if Keys.CURRENT_SUBFORM_RECORD_ID holds that same string, otherwise 0 is
			// passed on.
			long current_subform_record_id = sharedPreferences.getLong(Keys.CURRENT_SUBFORM_RECORD_ID, 0);
			Intent i = new Intent(this, SubformAddRecordActivity.class);
			i.putExtra(Keys.FORM_ID, statusSave.getFormID());
			// The subform key is taken from this activity's own intent, not from statusSave.
			i.putExtra(Keys.SUBFORM_KEY, getIntent().getStringExtra(Keys.SUBFORM_KEY));
			i.putExtra(Keys.ATTEMPT, current_subform_record_id);
			// The start time comes from statusSave, not from the tapped record as it does in
			// ReviewActivity.
			i.putExtra(Keys.START_TIME,statusSave.getStartTime());
			i.putExtra(Keys.SUBFORM_ID, statusSave.getSubformID());
			i.putExtra(Keys.FORM_TITLE, statusSave.getFormTitle());
			i.putExtra(Keys.FROM_REVIEW, true);
			startActivity(i);
			
		}

	}

	/**
	 * This method will be launched when user make long click in 
	 * any record and therefore the record will be deleted if he clicks on
	 * ok from custom dialog of delete action   
	 * @return true if the event has been consumed 
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent,
			final View view, int position, final long id) {
		boolean handled = false;
		if(adapter != null){
			statusSave.setCloseAccidently(false);
			sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, 0);
			Attempt attempt = adapter.getItem(position);
			// The record's getRecord_id value is passed, not getID, together with the flag "YES".
			dialog_delete = new DeleteRecordDialog(this, attempt.getRecord_id(), "YES");
			dialog_delete.DialogCreate();
			// Returning true consumes the long press, so no item click follows.
			handled = true;
		}
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		exit();
	}
	
	/**
	 * Goes back to the question screen of the parent form
	 */
	private void exit(){
		
		// The review flag is stored first and then read back as the FROM_REVIEW extra.
		statusSave.setReview(true);
		Intent i = new Intent(this, DetailQuestionActivity.class);		
		// The subform position for the parent screen comes from the POS extra, and is 1 when that
		// extra is absent.
		i.putExtra(Keys.SUBFORM_POS,getIntent().getIntExtra(Keys.POS, 1));
		i.putExtra(Keys.FROM_REVIEW, statusSave.isReview());
		i.putExtra(Keys.FORM_ID, statusSave.getFormID()); 
		i.putExtra(Keys.FORM_TITLE, statusSave.getFormTitle());
		i.putExtra(Keys.ATTEMPT, statusSave.getAttempt());
		
		// This screen is not finished here, so it stays beneath DetailQuestionActivity on the back
		// stack.
		startActivity(i);
	}

	@Override
	protected void onResume() {		
		// Reloading on every resume makes edits and deletions show when the user comes back.
		getData(); // Get data from DB
		super.onResume();
	}

	/**
	 * This class will handle data retrieval from database in background thread
	 */
	public class GetAttemptData extends AsyncTask<String, Void, Void>{
		private	ArrayList<Attempt> lst;
		
		@Override
		protected Void doInBackground(String... params) {
			// The parent record ID stored under CURRENT_RECORD_ID; 0 is used when no value is
			// stored.
			long parent_subforms_id = sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, 0);
			// The subform ID is read from the intent rather than from statusSave, and is -1 when
			// the extra is missing.
			lst = mDB.getSubRecords(app.getUserName(), getIntent().getLongExtra(Keys.SUBFORM_ID, -1), false, parent_subforms_id);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A null or empty result shows the no-data text and hides the delete hint. It also
			// sets a null adapter, which clears the list.
			if(lst != null && lst.size() > 0){
				adapter = new ReviewSubFormAdapter(ReviewSubformActivity.this, lst);
				tvNodata.setVisibility(View.GONE);
				tv_delete.setVisibility(View.VISIBLE);
			}
			else{
				adapter = null;
				tvNodata.setVisibility(View.VISIBLE);
				tv_delete.setVisibility(View.GONE);
			}
			list_reviews.setAdapter(adapter);
		}
	}
	
}
