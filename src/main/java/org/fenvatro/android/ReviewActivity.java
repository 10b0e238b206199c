/*
 * Lists the saved attempts of one form for the current user and lets the user open an attempt for
 * editing or long-press it to delete it. The form ID and title are kept in LastStatusSaveControl
 * rather than in fields; the close-accidently flag is set on entry and cleared before each
 * deliberate navigation. Each onResume either finishes the screen or starts a GetAttemptData task,
 * whose onPostExecute replaces the static adapter that the click handlers read.
 */
package org.fenvatro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import org.fenvatro.android.adapters.ReviewAdapter;
import org.fenvatro.android.controls.DeleteRecordDialog;
import org.fenvatro.android.controls.LastStatusSaveControl;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.utils.Statics;

public class ReviewActivity extends Activity implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
	/**
	 * The load currently in flight, kept so that a new load can cancel it first.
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review_form);
		statusSave = new LastStatusSaveControl(this);
		statusSave.setScreen(LastStatusSaveControl.SCREEN_FORM_REVIEW);
		// The intent is read only when the flag is false. If the flag is still true from an
		// earlier entry, the stored form ID and title are kept, so a rebuilt screen shows the same
		// form. A missing FORM_ID extra is stored as -1.
		if(!statusSave.isCloseAccidently()){
			statusSave.setCloseAccidently(true);
			statusSave.setFormID(getIntent().getLongExtra(Keys.FORM_ID, -1));
			statusSave.setFormTitle(getIntent().getStringExtra(Keys.FORM_TITLE));
		}
		
		init();
	}

	/**
	 * Initialize all variable 
	 */
	private void init() {
		tv_title_bar = (TextView)findViewById(R.id.tv_title_bar);
		tv_title_bar.setText(statusSave.getFormTitle());
		tv_title_bar.setSelected(true);
		tvNodata = (TextView)findViewById(R.id.tv_no_data);
		tv_delete = (TextView)findViewById(R.id.tv_delete_data);
		imvBack = (ImageView)findViewById(R.id.imv_back);
		imvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();
				
			}
		});
		Button btn = (Button)findViewById(R.id.btn);
		btn.setVisibility(View.GONE);
		list_reviews = (ListView)findViewById(R.id.list_records);		
		mDB = new DBAdapter(this);
		app = new SaveControl(this);
		
		list_reviews.setOnItemClickListener(this);
		list_reviews.setOnItemLongClickListener(this);
	}
	
	/**
	 * This method is initiator of get data from DB in background thread 
	 */
	public void getData(){
		// A cancelled AsyncTask does not run onPostExecute, so a slower stale load cannot
		// overwrite the adapter set by the newer one.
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
		// The adapter is null when the last load found no attempts, so taps are ignored until a
		// load returns rows.
		if(adapter != null){
			// Cleared because leaving for the edit screen is deliberate; with the flag false, the
			// next onCreate takes the form from its intent.
			statusSave.setCloseAccidently(false);
			Attempt attempt = adapter.getItem(position);
			
			Intent i = new Intent(this, AddRecordActivity.class);
			i.putExtra(Keys.FORM_ID, statusSave.getFormID());
			i.putExtra(Keys.FORM_TITLE, statusSave.getFormTitle());
			i.putExtra(Keys.ATTEMPT, attempt.getID());
			i.putExtra(Keys.START_TIME,attempt.getTime());
			// Marks the intent as coming from the review list. The attempt is passed as its ID
			// plus its start time.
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
			Attempt attempt = adapter.getItem(position);
			// The attempt ID is passed with the flag "NO". ReviewSubformActivity passes a record
			// ID with "YES" instead.
			dialog_delete = new DeleteRecordDialog(this, attempt.getID(), "NO");
			dialog_delete.DialogCreate();
			// Returning true consumes the long press, so Android does not also deliver an item
			// click for it.
			handled = true;
		}
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		exit();
	}
	
	/**
	 * It finished review activity
	 */
	private void exit(){
		statusSave.setCloseAccidently(false);
		finish();
	}

	@Override
	protected void onResume() {
		
		if(Statics.isUpdateNowSelected)
		{
			finish();
		}
		// When this static flag from DetailQuestionActivity is set, it is cleared and the screen
		// finishes without loading. Otherwise the list is reloaded on every resume, so changes
		// made on other screens show up on return.
		if(DetailQuestionActivity.isGoingToFormList)
		{
			DetailQuestionActivity.isGoingToFormList = false;
			finish();
		}
		else getData(); // Get data from DB
		super.onResume();
	}

	/**
	 * Static, so it holds the adapter set by the last finished load. It is null whenever that load
	 * found no rows, which both click handlers check.
	 */
	public static ReviewAdapter adapter;

	/**
	 * This class will handle data retrieval from database in background thread
	 */
	public class GetAttemptData extends AsyncTask<String, Void, Void>{
		public	ArrayList<Attempt> lst;
			
			@Override
			protected Void doInBackground(String... params) {
				// Runs off the main thread, so the query does not block the UI. The form ID comes
				// from statusSave, which onCreate filled.
				lst = mDB.getAttempts(app.getUserName(), statusSave.getFormID(), false);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// A null or empty result shows the no-data text and hides the delete hint. It also
				// sets a null adapter, which clears the list.
				if(lst != null && lst.size() > 0){
					adapter = new ReviewAdapter(ReviewActivity.this, lst);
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
