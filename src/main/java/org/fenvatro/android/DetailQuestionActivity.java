/*
 * Runs the screen where a form is filled in one question per page, with a summary page after the
 * last question where the attempt is saved, uploaded, reviewed or left. onCreate stores the form,
 * attempt and position in LastStatusSaveControl, and init starts GetRecordData. That task loads
 * the questions in the background, builds the AnswerPageAdapter and moves the pager to the stored
 * page. Each page change runs checkPageStatus, which on the summary page saves the attempt and
 * locks swiping. Leaving goes through onClick, then backHelper or Save, then exit, which starts
 * AddRecordActivity or MainActivity with the form identifiers.
 */
package org.fenvatro.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.Objects.Question;
import org.fenvatro.android.Objects.QuestionExtra;
import org.fenvatro.android.Objects.QuestionExtraOldData;
import org.fenvatro.android.adapters.AnswerPageAdapter;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.controls.Export;
import org.fenvatro.android.controls.LastStatusSaveControl;
import org.fenvatro.android.controls.RelevantConvertTool;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.multimedia.AlbumStorageDirFactory;
import org.fenvatro.android.multimedia.BaseAlbumDirFactory;
import org.fenvatro.android.multimedia.FroyoAlbumDirFactory;
import org.fenvatro.android.multimedia.ImageProcessor;
import org.fenvatro.android.succint.ExportSuccinctTask;
import org.fenvatro.android.utils.SkipLogicUtil;
import org.fenvatro.android.utils.Statics;
import org.fenvatro.android.views.AViewPager;
import org.fenvatro.android.views.ShowToastNotification;

/**
 * The activity listens for its own page changes and clicks, and onBackPressed passes null to
 * onClick. The hardware back key and the title-bar controls therefore follow one path.
 */
public class DetailQuestionActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * These are the three destinations that exit and Save accept: AddRecordActivity in review
	 * mode, AddRecordActivity for a new record, or MainActivity.
	 */
	public final static String ADD_NEW_RECORD = "add";
	public final static String EXIT = "ex";
	public final static String REVIEW_ANSWER = "review";
	private DBAdapter mDB;

	private RelevantConvertTool relevant;

	/**
	 * This is true only while the summary page is selected. checkPageStatus sets it, and
	 * backHelper and Save.onPostExecute read it to decide between reviewing and navigating.
	 */
	boolean end_of_form = false;

	/**
	 * GetRecordData.onPostExecute sets this to a one-element list holding question as it is at
	 * that moment, which may still be null.
	 */
	ArrayList<QuestionExtra> PersistedList;
	/**
	 * This is the question on the current page. The camera result, the location scan and the
	 * subform buttons act on it, and it is saved with the instance state.
	 */
	QuestionExtra question;
	Export export;

	/**
	 * CreateImageFile sets this to a "file:" URI string, and setUpPhotoFile and getImage then
	 * overwrite it with the plain path. onActivityResult clears it once the capture is shown.
	 */
	String imagePath;
	ImageProcessor imageProcessor;


	private AnswerPageAdapter adapter;


	/**
	 * Each background task is kept so that starting another one of the same kind cancels the
	 * previous run first.
	 */
	private GetRecordData task;
	private Save taskSave;
	private UploadData uploadTask;
	private ImageView imvBack;

	private SaveControl app;
	/**
	 * UploadData uses this dialog, and dismissProgressDialog closes it on pause and destroy. Save
	 * and GetRecordData each hold a dialog of their own that hides this field.
	 */
	private ProgressDialog pd;
	/**
	 * This holds the screen state (form id, title, attempt, page, end flag and the
	 * accidental-close flag) that onCreate reads back when the previous run did not end through
	 * exit.
	 */
	private LastStatusSaveControl statusSave;
	SharedPreferences sharedPreferences;
	ShowToastNotification showToastNotification;
	/**
	 * Neither field is changed here. exit passes both on: oldAttempt as an extra, and
	 * oldQuestionList through persistList.
	 */
	Attempt oldAttempt;
	ArrayList<QuestionExtraOldData> oldQuestionList;
	/**
	 * exit sets this to true only when it leaves for MainActivity.
	 */
	public static boolean isGoingToFormList;

	private SubformPromptUI subformPrompt;

	/**
	 * This is the target file of the camera capture in progress. onSaveInstanceState keeps its
	 * path under "File", so onActivityResult can still find it if the activity is recreated while
	 * the camera app is open.
	 */
	File imagefile = null;
	AlbumStorageDirFactory mAlbumStorageDirFactory = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detailquestion);

		// The screen is marked as the question detail screen and as not being on the summary page
		// before anything loads.
		statusSave = new LastStatusSaveControl(this);
 		statusSave.setEndForm(false);
		statusSave.setScreen(LastStatusSaveControl.SCREEN_QUESTION_DETAIL);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		imageProcessor = new ImageProcessor();
		showToastNotification = new ShowToastNotification(getApplicationContext());
		export = new  Export(this);
		// init sets this flag and only exit clears it. When the flag is still set, the stored
		// form, attempt and page are kept rather than replaced from the intent, and init asks
		// getData to reload the temporary answers.
		if(!statusSave.isCloseAccidently()){
			statusSave.setFormID(getIntent().getLongExtra(Keys.FORM_ID, -1));
			statusSave.setFormTitle(getIntent().getStringExtra(Keys.FORM_TITLE));
			statusSave.setAttempt(getIntent().getLongExtra(Keys.ATTEMPT, -1));
			statusSave.setStartTime(getIntent().getLongExtra(Keys.START_TIME, 0));
			statusSave.setReview(getIntent().getBooleanExtra( Keys.FROM_REVIEW, false));
			statusSave.setQuestionDetailPos(getIntent().getIntExtra(  Keys.POS,0));
			try{
			// If the intent has no extras, getExtras returns null and the lookup throws; the
			// exception is sent to Crashlytics and both fields stay null.
			if(getIntent().getExtras().containsKey("oldQuestionList"))
				oldQuestionList = getPersistedList();
			if(getIntent().getExtras().containsKey("oldAttempt"))
				oldAttempt = (Attempt) getIntent().getExtras().get("oldAttempt");
			}catch(Exception e){
				Crashlytics.logException(e);
			}
		}

		// The factory chosen here decides which directory getAlbumDir uses for captured photos.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		} else {
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}

		// init needs statusSave to be filled in first, because it reads the title and the
		// closed-by-accident flag from it.
		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {
		tv_title_bar = (TextView) findViewById(R.id.tv_title_bar);
		tv_title_bar.setText(statusSave.getFormTitle());
		tv_title_bar.setSelected(true);

		tv_title_back = (TextView) findViewById(R.id.tv_back);
		tv_title_back.setText(statusSave.getFormTitle());
		tv_title_back.setSelected(true);

		imvBack = (ImageView) findViewById(R.id.imv_back);
		imvBack.setOnClickListener(this);
		tv_title_back.setOnClickListener(this);

		// The settings button from the shared layout is hidden on this screen.
		Button btnSetting=(Button)findViewById(R.id.btn);
		btnSetting.setVisibility(View.GONE);
		pager = (AViewPager) findViewById(R.id.pager);
		// The listener, and in setAdapter the adapter, are attached only above FROYO. On FROYO and
		// older, only the posted checkPageStatus call runs.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			pager.setOnPageChangeListener(this);
		}

		app = new SaveControl(this);


		mDB = new DBAdapter(this);

		// The list is supplied later, in GetRecordData.onPostExecute.
		relevant=new RelevantConvertTool(null);


		try{
		// end_of_form is still false on the first init, so loading always starts here. Any failure
		// is only logged, which leaves adapter null.
		if(!isEnd_of_form()){
			getData(null, statusSave.isCloseAccidently());
		}
		}catch(Exception e){
			Log.d(Keys.FENVATRO_LOG_TAG, "log getting data "+e.getMessage());
		}
		// The session is marked as open. Because only exit clears the flag, any other way of
		// ending the activity makes the next onCreate resume from the stored state.
		statusSave.setCloseAccidently(true);

	}

	private AViewPager pager;
	private TextView tv_title_back;
	private TextView tv_title_bar;
	public boolean isEnd_of_form() {
		return end_of_form;
	}

	public void setEnd_of_form(boolean end_of_form) {
		this.end_of_form = end_of_form;
	}

	/**
	 * The keyboard is hidden only when some view has focus, and any failure is printed and
	 * ignored.
	 */
	private void HideKeyBoard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if(getCurrentFocus() != null)
			inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int position, float arg1, int arg2) {

	}

	/**
	 * checkPageStatus fills these in when a subform page is selected. The subform buttons and
	 * CreateFilteredList read them later.
	 */
	private long subformId = 0;
	private int subposition=0;private int sublevel=0;private int subnext=0;private String subformkey="";private String subformlabel="";

	@Override
	public void onPageSelected(int position) {
		HideKeyBoard();
				// When a nonzero SUBFORM_POS extra is present, the selected position is replaced
				// by where that full-list question sits in the filtered list.
				// GetRecordData.onPostExecute removes the extra before setting the adapter.
				if(getIntent().getIntExtra(Keys.SUBFORM_POS,0)!=0){

					try{
					 // If the adapter is missing or the index lies outside the full list, the
					 // exception falls back to using SUBFORM_POS as the page index directly.
					 position = adapter.getLst().indexOf(adapter.getFullList().get(getIntent().getIntExtra(Keys.SUBFORM_POS,0)));
					}
					catch (Exception e){
						position = getIntent().getIntExtra(Keys.SUBFORM_POS,0);
					}
				}
				try {
					// A failure in checkPageStatus is printed, and the position is still recorded
					// below.
					checkPageStatus(position);
				} catch (Exception e) {
					e.printStackTrace();
				}
			// The page is stored so that a resumed session returns to it.
			statusSave.setQuestionDetailPos(position);

	}

	/**
	 * There are two branches. The summary page (the last index) saves and locks the pager, and any
	 * other page becomes the current question and updates the title counter.
	 */
	private void checkPageStatus(int position) {

		// The adapter counts one page beyond the last question. With 10 visible questions,
		// getCount() is 11 and index 10 is the summary page.
		if (position == adapter.getCount()-1) {
			setEnd_of_form(true);
statusSave.setEndForm(true);
			adapter.notifyDataSetChanged();
			adapter.setIsChanged(false);
			// saveAttempt returns false when required questions were skipped. Their numbers are
			// joined with ", ", so skipped questions 3 and 7 add "3, 7" after the not-complete
			// text.
			if (adapter.saveAttempt()==false) {
				String notification = getString(R.string.not_complete_form);
				StringBuilder result = new StringBuilder();
				for (Integer arg : adapter.getSkippedRequiredQuestionNumbers()) {
					if (result.length() > 0) result.append(", ");
					result.append(arg.intValue());
				}
				adapter.setNotification(notification + " " + result);
		    } else {

				// The AUTO_UPLOAD setting in the private FENVATRO_PREFERENCE file only chooses
				// which completion message is shown; nothing is uploaded here.
				SharedPreferences preferences = getSharedPreferences( "FENVATRO_PREFERENCE", Activity.MODE_PRIVATE );

				if( preferences.getBoolean( "AUTO_UPLOAD", false ) ) {

					adapter.setNotification(getString(R.string.complete_load));
		         } else {
		        	 adapter.setNotification(getString(R.string.complete_not_load));
		         }
		    }
			// save(null) runs Save silently: no dialog is shown and doInBackground skips the save.
			// Because end_of_form is already true, onPostExecute neither calls backHelper nor
			// exits.
			save(null);
			statusSave.setPreset_filter("");

			// On the summary page the back text replaces the counter and the back arrow. onClick
			// checks this visibility to send back presses to backHelper.
			tv_title_back.setVisibility(View.VISIBLE );
			imvBack.setVisibility(View.GONE);
			tv_title_bar.setVisibility(View.GONE);

			// All swiping is blocked on the summary page; the tv_goback handler moves back to the
			// last question by code.
			pager.setBlockMessage(null);
			pager.setBlockSwipe(true);
			pager.setBackgroundColor(Color.parseColor("#c0cdd9"));


		} else {
			statusSave.setEndForm(false);
			setEnd_of_form(false);
			pager.setBackgroundColor(Color.parseColor("#eff7ff"));

			tv_title_back.setVisibility(View.GONE);
			tv_title_bar.setVisibility(View.VISIBLE);
			imvBack.setVisibility(View.VISIBLE);

			// The adapter is told the current page so that later calls such as displaySavedImage
			// target it.
			adapter.setPos(position);

			question = adapter.getItem(position);
			try {

			// The pager shows this message when the adapter blocks a swipe through shouldSwipe or
			// canSwipe.
			String msg = getString(R.string.must_answer);
			pager.setBlockMessage(msg);
			adapter.updateAttempt(question);
			// The counter is level plus one over the full question count: a question at level 4 in
			// a 20-question form shows "5/20".
			tv_title_bar.setText((question.getLevel()+1)+"/"+adapter.getFullCount());
			// The keyboard is hidden only for the listed types; any other type keeps its current
			// keyboard state.
			if (question.getType().equals(Question.TYPE_CHECKBOX) || question.getType().equals(Question.TYPE_DROPDOWN) || question.getType().equals(Question.TYPE_RADIO) || question.getType().equals(Question.TYPE_INFORMATION) || question.getType().equals(Question.TYPE_DATE) || question.getType().equals(Question.TYPE_GPS) || question.getType().equals(Question.TYPE_SUBFORM) || question.getType().equals(Question.TYPE_STRING)) {
				HideKeyBoard();
			}
			// A subform page records its id, level, page index, keyword and label for the subform
			// buttons, shows the keyword in the title and hides the back text.
			if (question.getType().equals(Question.TYPE_SUBFORM)) {
				tv_title_back.setVisibility(View.GONE );
				//Subform
				subformPrompt=new SubformPromptUI();
				subformId=question.getSubform_id(); subposition=question.getLevel(); subnext=position; subformkey=question.getKeyword(); subformlabel=question.getLabel();

				tv_title_bar.setText(subformkey);
				sublevel=question.getLevel();

				statusSave.setSubform_label(question.getLabel());
				
			}
			}catch(Exception e){
				Crashlytics.logException(e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When Statics.isUpdateNowSelected is set, the attempt is saved and PartialSave writes the
		// answers to the database. PartialSave then leaves the screen through backHelper.
		if(Statics.isUpdateNowSelected){
			adapter.saveAttempt();
			PartialSave ps = new PartialSave();
			ps.execute();
		}
		HideKeyBoard();
	}
	
	@Override
	protected void onStart() {
		 // Location updates run only while the activity is visible; they start here and stop in
		 // onStop. The adapter is null until loading ends.
		 if(adapter!=null) adapter.startUpdatingLocation();
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		if(adapter!=null) adapter.stopUpdatingLocation();
		super.onStop();
	}
	
   @Override
   protected void onDestroy() {
      HideKeyBoard();
      // Only the shared dialog used by UploadData is closed here.
      dismissProgressDialog();
      super.onDestroy();
   }
   
  @Override
  protected void onRestart() {
	 HideKeyBoard();
     super.onRestart();
  }

  
  @Override
  protected void onPostResume() {
	HideKeyBoard();
	super.onPostResume();
  }


   /**
    * Any load in progress is cancelled first. A null or empty lstQuestion makes GetRecordData read
    * the questions from the database.
    */
   private void getData(ArrayList<QuestionExtra> lstQuestion, boolean isLoadTempAnser) {
		try {
			if(task != null) task.cancel(true);
			task = new GetRecordData(lstQuestion, isLoadTempAnser);
			task.execute();
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	 @Override
	public void onBackPressed() {
		 // With a null view, onClick calls backHelper on the summary page. On a question page it
		 // runs a visible save with REVIEW_ANSWER instead.
		 onClick(null); // page back button
	 }


  @Override
	protected void onPause() {
		super.onPause();
		dismissProgressDialog();
	}

   /**
    * Levels are collected from the start of the filtered list up to and including the first
    * question whose level is not below subposition. For levels 0, 1, 3 and subposition 2 the loop
    * builds ",0,1,3" and stops, because 2 > 3 is false.
    */
   public void CreateFilteredList()
	{
	   String relevantLevels ="";
		int i = 0;
		List<QuestionExtra> lst =adapter.getLst();
int currentLevel = 0;
		// As a do-while loop, it always reads at least the first element.
		do {
			QuestionExtra qq;

				qq = lst.get(i);
				relevantLevels = relevantLevels + "," + qq.getLevel();
				i++;

				currentLevel = qq.getLevel();

		}
		while(subposition > currentLevel);
		// The string is stored in statusSave just before a subform prompt opens or the pager moves
		// on.
		statusSave.setFilteredList(relevantLevels);
	}

   	/**
   	 * checkPageStatus is posted so that it runs after the pager has taken the adapter. It runs for
   	 * pos even on FROYO and older, where no adapter or page listener is attached.
   	 */
   	private void setAdapter(final int pos){
  		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
  			pager.setAdapter(adapter);
			pager.setCurrentItem(pos);
  		}
		pager.post(new Runnable() {
			@Override
			public void run() {
				try {
					checkPageStatus(pos);
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
			}
		});
  	}
   

    
	/**
	 * createTempFile adds a unique middle part to the "recordID_questionID" prefix. If getAlbumDir
	 * returns null, Java uses the default temporary directory. The username argument does not take
	 * part in the name.
	 */
	public File CreateImageFile(String recordID, String questionID, String username) throws IOException {
		
		File capturedImage = File.createTempFile(recordID + "_" + questionID, ".jpg", getAlbumDir());
		imagePath= "file:" +capturedImage.getAbsolutePath();
		return capturedImage;
		
	    }
	
	
	/**
	 * The list is stored as Gson JSON in the default preferences. commit writes it synchronously,
	 * so the file is up to date before the next activity reads it.
	 */
	private void persistList(ArrayList<QuestionExtraOldData> oldList) {
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(oldList);
		prefsEditor.putString("oldQuestionList", json);
		prefsEditor.commit();
	}

	/**
	 * This reads back the JSON written by persistList and rebuilds the typed list through a
	 * TypeToken.
	 */
	private ArrayList<QuestionExtraOldData> getPersistedList() {
		SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Gson gson = new Gson();
		String json = appSharedPrefs.getString("oldQuestionList", "");
		return gson.fromJson(json, new TypeToken<ArrayList<QuestionExtraOldData>>(){}.getType());
	}

	/**
	 * The accidental-close flag is cleared so that the next opening of this screen reads its form
	 * and attempt from the intent instead of resuming. FLAG_ACTIVITY_CLEAR_TOP returns to an
	 * existing instance of the target activity if one is in the stack.
	 */
	private void exit(String value) {
		statusSave.setCloseAccidently(false);
		Intent i = new Intent();
		i.putExtra("oldQuestionList", "oldQuestionList");
		persistList(oldQuestionList);
		i.putExtra(Keys.FORM_ID, statusSave.getFormID());
		i.putExtra(Keys.FORM_TITLE, statusSave.getFormTitle());
		i.putExtra("oldAttempt", oldAttempt);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Review mode passes the attempt, its start time and whether any answer changed, so
		// AddRecordActivity can show the saved record.
		if(REVIEW_ANSWER.equals(value)){
statusSave.setPreset_filter("");
			i.putExtra(Keys.ATTEMPT, adapter.getAttemptID());
			i.putExtra(Keys.FROM_REVIEW, true);
			i.putExtra(Keys.START_TIME, statusSave.getStartTime());
			i.putExtra(Keys.isDataChanged, adapter.getIsChanged());
			i.setClass(this, AddRecordActivity.class);
			startActivity(i);
		}
		else if(ADD_NEW_RECORD.equals(value)){
			i.putExtra(Keys.FROM_REVIEW, getIntent().getBooleanExtra(Keys.FROM_REVIEW, false));
			i.setClass(this, AddRecordActivity.class);
			statusSave.clearPreference( Keys.LATITUDE_TAG );
			statusSave.clearPreference( Keys.LONGITUDE_TAG );
			startActivity(i);
		} else if(EXIT.equals(value)){
			isGoingToFormList = true;
			i.setClass(this, MainActivity.class);
			startActivity(i);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		}
	}
	
	/**
	 * A save already running is cancelled. A null value saves silently, without a dialog or
	 * navigation; see Save.
	 */
	private void save(String value){
		if(taskSave != null) taskSave.cancel(true);
		taskSave = new Save(value);
		taskSave.execute();
	}

	
	private void dismissProgressDialog(){
		if(pd != null && pd.isShowing()){
			pd.dismiss();
			pd = null;
		}
	}

/**
 * The whole adapter is serialized to save_object.bin in internal storage when instance state is
 * saved. Failures are only logged.
 */
public void MarshallAdapterObject()
{
	try {
		ObjectOutputStream oos = new ObjectOutputStream(
				new FileOutputStream(new File(getFilesDir(), "save_object.bin")));
		oos.writeObject(adapter);
		oos.flush();
		oos.close();
	} catch (Exception e) {
		Log.e(Keys.FENVATRO_LOG_TAG, "MarshallAdapterObject " + e.getMessage());
	}

}

	/**
	 * The adapter is replaced only when the file exists. Read failures are logged and the current
	 * adapter is kept.
	 */
	public void UnMarshallAdapterObject()
	{
		try {
			File tmp = new File(getFilesDir(), "save_object.bin");
			if(tmp.exists()) {
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(tmp));

				adapter = (AnswerPageAdapter) ois.readObject();
				ois.close();
			}
		} catch (Exception ex) {
			Log.e(Keys.FENVATRO_LOG_TAG, "error "+ex.getMessage());
		}
	}

	@Override
protected void onSaveInstanceState(Bundle outState) {

		// The capture file path has to survive recreation so that onActivityResult can still
		// attach the photo.
		if (imagefile != null) outState.putString("File", imagefile.getAbsolutePath());

		outState.putSerializable("QuestionExtra",question);
		MarshallAdapterObject();
		super.onSaveInstanceState(outState);
 }

	@Override
 protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// The adapter is restored from the file first, and then the capture file and the current
		// question are restored from the bundle.
		UnMarshallAdapterObject();
		if(savedInstanceState.containsKey("File")) imagefile = new File(savedInstanceState.getString("File"));

		if(savedInstanceState.containsKey("QuestionExtra")) question= (QuestionExtra)savedInstanceState.getSerializable("QuestionExtra");
		if(savedInstanceState.containsKey("PersistedList")) PersistedList= (ArrayList<QuestionExtra>)savedInstanceState.getSerializable("PersistedList");
		app = new SaveControl(this);

		super.onRestoreInstanceState(savedInstanceState);
 }

	@Override
	public void onClick(View v) {
		// backHelper runs on the summary page or when a view other than the back arrow is clicked.
		// The back arrow, and a null view on a question page, first save with REVIEW_ANSWER;
		// Save.onPostExecute then calls backHelper.
		if (tv_title_back.getVisibility()==View.VISIBLE || (v !=null && v!=imvBack)) {
			backHelper(); 		
		} else {
			save(REVIEW_ANSWER); 
		}
	}

	/**
	 * The answers of every question in the full list are written for the current record, and then
	 * the screen is left through backHelper.
	 */
	private class PartialSave extends AsyncTask<Void, Void, Void> {



		@SuppressLint("UseValueOf")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (adapter!=null) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				long parentRecordId = sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, 0);
				Long parentAttempt = 0L;
				// Only an attempt already saved (id above 0) is written, and the parent attempt
				// passed is always 0.
				if (adapter.getAttemptID() > 0) { // existing attempt

					for(QuestionExtra questionExtra : adapter.getFullList()) {

						// A question missing from the filtered list is hidden by skip logic, so an
						// empty answer is stored in its place.
						if (adapter.getLst().indexOf(questionExtra) != -1) { // we didn't skip these questions
														mDB.createAnswer(parentRecordId, questionExtra.getID(), questionExtra.getAnswer(),
									questionExtra.getFormID(), parentAttempt, questionExtra.getPreset_filter());
						} else {     // it might have been skipped
										mDB.createAnswer(parentRecordId, questionExtra.getID(), "",
												questionExtra.getFormID(), parentAttempt, questionExtra.getPreset_filter());

						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			backHelper();
			super.onPostExecute(result);
		}
	}


	/**
	 * The summary page always goes to review. Elsewhere, an unsaved attempt (id 0 or less) makes
	 * the conditional resolve to ADD_NEW_RECORD. A saved one reloads its start time before review.
	 */
	private void backHelper(){
		if(isEnd_of_form()){
			exit(REVIEW_ANSWER);
			return;
		}
		if(adapter.getAttemptID()<=0){ // pressed back button
			exit(adapter.getAttemptID()>0 ? REVIEW_ANSWER : ADD_NEW_RECORD);
		}
		else{ // a back button was clicked in the middle of the record
Attempt attem	=	mDB.getAttempt(adapter.getAttemptID());
	if(attem!=null)	statusSave.setStartTime(attem.getTime());
			exit(REVIEW_ANSWER);
		}
	}

	// Handle request image
	static final int IMAGE_CAPTURE_REQUEST = 197;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On success the question receives the path of the file chosen in getImage, or the path
		// restored from instance state.
		if (requestCode == IMAGE_CAPTURE_REQUEST && resultCode==Activity.RESULT_OK) {

			question.setAnswer(imagefile.getAbsolutePath());


			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			long parentRecordId = sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, 0);
			Long parentAttempt = 0L;
			// Without an adapter the answer is written straight to the database for the current
			// record, and only if the camera produced the file. With an adapter, the image is
			// shown on the current page and the attempt is updated.
			if(adapter==null) {
				if (imagefile.exists()) {
					question.setAnswer(imagefile.getAbsolutePath());
					mDB.createAnswer(parentRecordId, question.getID(), imagefile.getAbsolutePath(),
							question.getFormID(), parentAttempt, "");
				}

			} else{
				adapter.displaySavedImage(imagefile.getAbsolutePath(), adapter.getPos());
				adapter.setIsChanged(true);
				adapter.updateAttempt(question);
				imagePath = null;
			}
		} else if (requestCode == IMAGE_CAPTURE_REQUEST && resultCode==Activity.RESULT_CANCELED) {
			showToastNotification.ShowMessage(getString(R.string.activity_question_image_cancelled));
		}
	}

	/**
	 * This returns null when external storage is not mounted or the directory can neither be
	 * created nor found. mkdirs also returns false for a directory that already exists, which is
	 * why exists() is checked next.
	 */
	private File getAlbumDir() {
		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getString(R.string.app_name));

			if (storageDir != null) {
				if (! storageDir.mkdirs()) {
					if (! storageDir.exists()){
						return null;
					}
				}
			}

		}

		return storageDir;
	}

	/**
	 * The current record id comes from the default preferences, defaulting to 0, and becomes the
	 * first part of the file name.
	 */
	private File setUpPhotoFile() throws IOException {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long RecordId = sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, 0);
		File f = CreateImageFile(Long.toString(RecordId), question.getID(), app.getUserName()); // UserName
		imagePath = f.getAbsolutePath();
		return f;
	}

	/**
	 * The export runs as ExportSuccinctTask; an exception while starting it is only printed.
	 */
	private void exportToSuccinct(long formID, String userID) {
		ExportSuccinctTask exportSuccinctTask = new ExportSuccinctTask(formID, userID, this);
		try {
			exportSuccinctTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Camera permission is requested first, then storage. Each grant calls this method again
	 * (request codes MY_PERMISSIONS_CAMERA and MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE), so both
	 * checks pass before the camera opens.
	 */
	private void getImage() {

		if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, Keys.MY_PERMISSIONS_CAMERA);
				return;
			}

			if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Keys.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
				return;
			}
		}
		// The camera opens only if some app can handle the capture intent; otherwise nothing
		// happens.
		Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		if (captureImage.resolveActivity(getPackageManager()) != null) {
			try {
				imagefile = setUpPhotoFile();
				imagePath = imagefile.getAbsolutePath();

				Uri uri;
				if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N){
					uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", imagefile);
				}
				else{
					uri = Uri.fromFile(imagefile);
				}

				// The question id, path and CAPTURE_IMAGE flag are stored so that, if this
				// activity is recreated while the camera runs, GetRecordData restores the path
				// into the right image question. apply exists only from API 9, so older versions
				// use commit.
				if (imagefile != null) {
					// remember which question the captured image belongs to
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString(Keys.CAPTURED_IMAGE_QUESTION_NAME, question.getID());
					editor.putString(Keys.CAPTURED_IMAGE_PATH, imagePath);
					editor.putBoolean(Keys.CAPTURE_IMAGE, true);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO )
						editor.apply();
					else
						editor.commit();
					captureImage.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(captureImage, IMAGE_CAPTURE_REQUEST);
	}
			} catch (IOException e) {
				// If the file cannot be created, the capture is abandoned and both image fields
				// are reset.
				e.printStackTrace();
				imagefile = null;
				imagePath = null;
			}
		}

	}

	/**
	 * A non-null value makes the save visible and later drives navigation through exit(value);
	 * null saves nothing and only refreshes the notification text.
	 */
	private class Save extends AsyncTask<Void, Void, Void>{
		ProgressDialog pd;
		String value = null;

		public Save(String value){
			this.value = value;
		}

		@SuppressLint("UseValueOf")
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(DetailQuestionActivity.this);
			pd.setMessage(getResources().getString(R.string.save_progress));
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			// The dialog is shown only for a non-null value. Whether it is showing later decides
			// whether onPostExecute calls exit.
			if(pd != null && !isFinishing() && value != null) pd.show();
			super.onPreExecute();
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			if(value!=null){ //SAVE adapter
				// Unlike checkPageStatus, this notice does not list the numbers of the skipped
				// required questions.
				if(adapter.saveAttempt()==false) {
					adapter.setNotification(getString(R.string.not_complete_form));
				} else {

					SharedPreferences preferences = getSharedPreferences( "FENVATRO_PREFERENCE", Activity.MODE_PRIVATE );
					if( preferences.getBoolean( "AUTO_UPLOAD", false ) ) {
				         //Auto Upload enabled
				         adapter.setNotification(getString(R.string.complete_load));
				      } else {
				         //Auto Upload disabled
				      	adapter.setNotification(getString(R.string.complete_not_load));
				      }
				}
			}
			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The notification text is applied to the view on the main thread.
			adapter.setNotificationTtext();
			// Off the summary page a save always leaves through backHelper, whether or not the
			// save was silent; on it, a navigating save leaves through exit(value).
			if(!end_of_form){
				backHelper();
			}
			// exit(value) runs only when the dialog was shown, so save(null) from checkPageStatus
			// never navigates.
			if(!isFinishing()){
				if(pd!= null && pd.isShowing()){
					pd.dismiss();
					if(end_of_form) exit(value);
				}
			}
			HideKeyBoard();
		}
	
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// On grant, the action that needed the permission is retried.
		switch (requestCode) {
			case Keys.MY_PERMISSIONS_CAMERA:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					getImage();
				}
				else {
					showToastNotification.ShowMessage("This feature requires you to enable the camera permission");
				}
				break;
			case Keys.MY_PERMISSIONS_ACCESS_FINE_LOCATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The granted state is stored, and the scan is then started for the current
					// question.
					statusSave.setLocation_granted(1);
					adapter.initiateLocationScan( question );
				}
				else {
					showToastNotification.ShowMessage("This feature requires you to enable the location permission");

				}
				break;
			case Keys.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					getImage();
				}
				else {
					showToastNotification.ShowMessage("This feature requires you to enable the write to disk permission");

				}
				break;
		}
	}

	/**
	 * Loads the questions from the given list or the database, can overlay temporary answers and a
	 * pending capture path, and records a snapshot in oldQuestionList. onPostExecute then builds
	 * the adapter and moves the pager.
	 */
	public class GetRecordData extends AsyncTask<String, Void, ArrayList<QuestionExtra>>{
		private final ArrayList<QuestionExtra> questions;
		private ProgressDialog pd;
		private boolean isLoadTempAnswer = false;

		public GetRecordData(ArrayList<QuestionExtra> lst, boolean isLoadTempAnswer){
			this.questions = lst;
			this.isLoadTempAnswer = isLoadTempAnswer;
		}
		@Override
		protected void onPreExecute() {
			try {
				pd = new ProgressDialog(DetailQuestionActivity.this);
				pd.setCancelable(false);
				pd.setMessage(getString(R.string.getting_data));
				if(!isFinishing())
					pd.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected ArrayList<QuestionExtra> doInBackground(String... params) {
			// Query Questions
			ArrayList<QuestionExtra> result = null;
			if(getIntent() != null && adapter != null){
            }

			// A non-empty list passed in is used as it is. A null or empty one makes the task read
			// the questions for this user, form and attempt.
			if (questions != null && questions.size() > 0) {
				result = questions;
			} else {
				result = mDB.getQuestionExtras(app.getUserName(), statusSave.getFormID(), statusSave.getAttempt());
			}
			// Temporary answers for the current record replace the loaded ones. For an image
			// question whose id matches the stored capture, the stored path wins, and both keys
			// are removed so the path is applied only once.
			if(isLoadTempAnswer){
				for( QuestionExtra que: result){
					String tmpAnswer = null;
					tmpAnswer = mDB.getAnswer(sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, 0), que.getID());
					if(tmpAnswer != null) que.setAnswer(tmpAnswer);
					if(que.getType().equals(QuestionExtra.TYPE_IMAGE)){
						String name = sharedPreferences.getString(Keys.CAPTURED_IMAGE_QUESTION_NAME, "");
						if(name != null && name.equals(que.getID())){
							String path = sharedPreferences.getString(Keys.CAPTURED_IMAGE_PATH, null);
							if(path != null) {
								que.setAnswer(path);
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.remove(Keys.CAPTURED_IMAGE_QUESTION_NAME);
								editor.remove(Keys.CAPTURED_IMAGE_PATH);
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO )
									editor.apply();
								else
									editor.commit();
							}
						}
					}
				}
			}

			// A snapshot is taken only when the intent did not bring one, copying each field into
			// separate QuestionExtraOldData objects before any answer is edited.
			if(oldQuestionList == null) {
				oldQuestionList = new ArrayList<QuestionExtraOldData>();
				for (int i = 0; i < result.size(); i++) {
						QuestionExtraOldData questionOld = new QuestionExtraOldData();
					QuestionExtra question = result.get(i);
					questionOld.setAttemID(question.getAttemID());
					questionOld.setCalculate(question.getCalculate());
					questionOld.setConstraint(question.getConstraint());
					questionOld.setConstraint_msg(question.getConstraint_msg());
					questionOld.setFormID(question.getFormID());
					questionOld.setHint(question.getHint());
					questionOld.setID(question.getID());
					questionOld.setLabel(question.getLabel());
					questionOld.setLevel(question.getLevel());
					questionOld.setNodeset(question.getNodeset());
					questionOld.setOption(question.getOption());
					questionOld.setPreload(question.getPreload());
					questionOld.setPreloadParam(question.getPreloadParam());
					questionOld.setRelevent(question.getRelevent());
					questionOld.setRequired(question.isRequired());
					questionOld.setType(question.getType());
					questionOld.setUserID(question.getUserID());
					questionOld.setValue(question.getValue());
					questionOld.setAnswer(question.getAnswer());
					questionOld.setFilter(question.getFilter());
					questionOld.setPresetFilter(question.getPreset_filter());
					if (question.getKeyword()!=null) {
						questionOld.setKeyword(question.getKeyword());
					}
					oldQuestionList.add(questionOld);
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<QuestionExtra> result) {
			if(pd != null && pd.isShowing()){
				pd.dismiss();
			}

			// At least one question is needed to build the adapter. With none, a toast is shown,
			// adapter stays null and setAdapter still runs.
			if(result != null && result.size() >= 1) {
				relevant.setLst(result);
				PersistedList = new ArrayList<QuestionExtra>();
				PersistedList.add(question);
				// The anonymous subclass turns the page buttons into actions by view id. The first
				// chain handles the summary-page buttons, and the separate checks after it handle
				// the subform, scan and photo buttons.
				adapter = new AnswerPageAdapter(DetailQuestionActivity.this,
						statusSave.getFormID(), statusSave.getAttempt(), result, statusSave.isReview()) {
					@Override
					public void onClick(View v) {
						super.onClick(v);
						 if(v.getId()==R.id.tv_add_new_record){
							 exit(ADD_NEW_RECORD);
						 } else if (v.getId()==R.id.tv_upload_data) {
							  // Upload is offered only for a saved, complete attempt whose upload
							  // flag is still "fenvatro_no", and only when the network is
							  // reachable.
							  if(adapter.getAttemptID() > 0 && adapter.checkAttempt()==true){
									Attempt attem = mDB.getAttempt(adapter.getAttemptID());
			           				if(attem != null && attem.getUpload().equals("fenvatro_no")) {
			           					if( Statics.isNetworkAvailable( DetailQuestionActivity.this ) ) {
			           						if(uploadTask != null) uploadTask.cancel(true);
			           						uploadTask = new UploadData( attem );
			           						uploadTask.execute();
			           					}
			           					else{
											Toast.makeText(DetailQuestionActivity.this,
													getString(R.string.need_internet_for_load),
													Toast.LENGTH_SHORT).show();
										}

			           				}else{
			           					Toast.makeText(DetailQuestionActivity.this,
												getString(R.string.cant_found_record),
												Toast.LENGTH_SHORT).show();
									}

									
							  }else{
								  Toast.makeText(DetailQuestionActivity.this,
										  	getString(R.string.not_complete_form),
											Toast.LENGTH_SHORT).show();
							  }

						 } else if(v.getId()==R.id.tv_goback){
					statusSave.setEndForm(false);
					// getCount() - 2 is the last question page. With 11 pages the pager returns to
					// index 9, which unblocks swiping through checkPageStatus.
					adapter.updateAttempt(adapter.getItem(adapter.getCount() - 2));
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
					pager.setCurrentItem(adapter.getCount() - 2);
				}
					adapter.notifyDataSetChanged();
						 }else if(v.getId()==R.id.tv_gotoformlist){
							 exit(EXIT);
						 } else if(v.getId()==R.id.tv_review){
							 if(adapter.getAttemptID() <=0 ){
								 Toast.makeText(DetailQuestionActivity.this,
										 	getString(R.string.not_complete_form),
										 	Toast.LENGTH_SHORT).show();
							 }else{
				Attempt attem = mDB.getAttempt(adapter.getAttemptID());
				if(attem != null)	statusSave.setStartTime(attem.getTime());
				exit(REVIEW_ANSWER);
							 }
						 } else if(v.getId()==R.id.tv_succinct_export) {
							 try {
								 exportToSuccinct(statusSave.getFormID(),app.getUserName());
							 } catch (Exception e){
								 e.printStackTrace();
							 }
						 }
						 // subform buttons

						if(v.getId()==R.id.btn_sub_review){
							// The filtered level list is stored before the prompt opens, using the
							// subform state that checkPageStatus captured.
							CreateFilteredList();
							subformPrompt.Subform(DetailQuestionActivity.this,subformId,subposition,subformkey,statusSave.isReview(),adapter.getAttemptID(),subformlabel,REVIEW_ANSWER);
						}
						if(v.getId()==R.id.btn_sub_add){
							CreateFilteredList();
							subformPrompt.Subform(DetailQuestionActivity.this,subformId,subposition,subformkey,statusSave.isReview(),adapter.getAttemptID(),subformlabel,ADD_NEW_RECORD);
						}
						if(v.getId()==R.id.btn_sub_prev){
							// Moves one page before or after the subform page index recorded in
							// subnext. Moving forward also stores the filtered list first.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) pager.setCurrentItem(subnext-1,true);
						}
						if(v.getId()==R.id.btn_sub_next){
							CreateFilteredList();
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) pager.setCurrentItem(subnext+1,true);
						}
						
						if(v.getId()==R.id.btn_scan){
							// Location permission is requested only when neither fine nor coarse
							// location is granted. The MY_PERMISSIONS_ACCESS_FINE_LOCATION result
							// retries the scan.
							if (ActivityCompat.checkSelfPermission(DetailQuestionActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(DetailQuestionActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {

								ActivityCompat.requestPermissions(DetailQuestionActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Keys.MY_PERMISSIONS_ACCESS_FINE_LOCATION);
									} else adapter.initiateLocationScan( DetailQuestionActivity.this.question );
						}
						if(v.getId()==R.id.btn_photo){
							getImage();
						}


					}

					// The adapter reports whether swiping is allowed, and the pager stores the
					// opposite as its block flag.
					@Override
					public void shouldSwipe(boolean status) {
						pager.setBlockRightSwipe(!status);
					}

					@Override
					public void msgSwipe(String value) {
						pager.setBlockMessage(value);
					}

					@Override
					public void canSwipe(boolean status) {
						pager.setBlockSwipe(!status);
					}
				};
				// After a camera round trip, the list is filtered through SkipLogicUtil and the
				// flag is removed so that this happens once.
				if(sharedPreferences.getBoolean(Keys.CAPTURE_IMAGE, false)){
					adapter.setLst(SkipLogicUtil.filterList(result));
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.remove(Keys.CAPTURE_IMAGE);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO )
						editor.apply();
					else
						editor.commit();
				}
			} else {
				Toast.makeText(DetailQuestionActivity.this,
						getString(R.string.cant_get),
						Toast.LENGTH_SHORT).show();
				adapter = null;
			}
									
			// The stored page is used unless SUBFORM_POS points elsewhere. An index past the full
			// list lands on the summary page: with 8 filtered questions, thisPos becomes 8 and the
			// adapter position 7.
			int thisPos = statusSave.getQuestionDetailPos();
			if(getIntent().getIntExtra(Keys.SUBFORM_POS,0)!=0){
				try{
				thisPos = adapter.getLst().indexOf(adapter.getFullList().get(getIntent().getIntExtra(Keys.SUBFORM_POS,0)));
				}
				catch (Exception e){
					thisPos = getIntent().getIntExtra(Keys.SUBFORM_POS,0);
					// past the last question: the end page, reached from the last question shown
					if (adapter != null) {
						thisPos = adapter.getLst().size();
						adapter.setPos(thisPos - 1);
					}
				}
			}
			// The extra is removed so that later page changes and reloads no longer redirect.
			getIntent().removeExtra(Keys.SUBFORM_POS);
			setAdapter(thisPos);

			// The session is marked open again after loading, as in init.
			statusSave.setCloseAccidently(true);
		}
	}




	/**
	 * Uploads every attempt of the form not yet marked "fenvatro_no" → uploaded. A result of "600"
	 * marks the attempt and all sub-attempts of the current record as uploaded.
	 */
	public class UploadData extends AsyncTask<Void, String, String>{
		/**
		 * attm provides the user and form ids used to choose which attempts to upload.
		 */
		private final Attempt attm;
		public UploadData( Attempt attempt ) {
			this.attm = attempt;
		}

		@Override
		protected void onPreExecute() {
			// The shared pd field is used, so dismissProgressDialog can close this dialog on pause
			// or destroy.
			pd = new ProgressDialog(DetailQuestionActivity.this);
			pd.setCancelable(false);
			pd.setIndeterminate(false);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(getString(R.string.uploading_data));
			pd.setMax(100);
			pd.show();
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			if(pd!=null){
				// Progress values arrive as percentage strings from doInBackground.
				pd.setProgress(Integer.parseInt(values[0]));
			}
		}
		
		@SuppressLint("CommitPrefEdits")
		@Override
		protected String doInBackground(Void... params) {
			String result;

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			long currentRecordId = sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, 0);

			// lstAttempt holds the form's attempts to go through, and lstAllAttempts the attempts
			// of the current record that are marked together on success.
			ArrayList<Attempt> lstAttempt = mDB.getAttempts(attm.getUserID(), attm.getFormID(), true);
			ArrayList<Attempt> lstAllAttempts = mDB.getAllAttempts(attm.getUserID(), currentRecordId, true);
			StringBuilder builder = new StringBuilder();
			for(Attempt att : lstAllAttempts) {
				builder.append("\nForm_ID:" + att.getFormID());
			}
			if(lstAttempt != null && lstAttempt.size() > 0){
				// When the form has attempts but none is pending, this message is the result.
				result = getString(R.string.all_data_uploaded);
				int count = 0, formUpload = 0;
				int counts = 0;
				long total = 0;
				// progress is the share of the records pending now that has been sent
				long pending = mDB.getUnsentAttempt(attm.getUserID(), attm.getFormID());


				// upload
				for(Attempt attempt: lstAttempt){
					if(attempt.getUpload().equals("fenvatro_no")){
						formUpload += 1;
						counts = (int) pending;
						if(counts!=-1){
							total = formUpload;
							result = export.upload( attempt );
							// The share is taken from the count read before the loop. With 4
							// pending, the third pending attempt reports 100*3/4 = 75.
							this.publishProgress(((100*total)/counts)+"");
						}
						// "600" from export.upload counts as success. The attempt and every
						// attempt of the current record are marked "fenvatro_yes", and count goes
						// up.
						if("600".equals(result)){
							mDB.updateAtempt(attempt.getUserID(),attempt.getFormID(),attempt.getID(),attempt.getTime(),"fenvatro_yes",0,"fenvatro_yes",attempt.getLastSubmitTime());
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putLong(Keys.LAST_SUBMIT_TIME, attempt.getTime());
							for(Attempt att : lstAllAttempts) {
								mDB.updateSubAtempt(attempt.getUserID(), att.getFormID(), att.getID(), currentRecordId, att.getTime(), "fenvatro_yes", 0, "fenvatro_yes");
							}
								count += 1;
								counts+=1;
						}
					}
				}
				
				// Full success is reported only when every pending attempt succeeded and the bar
				// reached 100 (the bar itself is updated later, on the main thread). Otherwise the
				// notice shows how many records were sent and how many failed.
				if(pd != null && count == formUpload && formUpload > 0 && total == pending){
					statusSave.setLastSubmitTime( Calendar.getInstance().getTimeInMillis() );
					result = getString(R.string.upload_success);
				}
				else if(formUpload > 0) {
					// For a partial run, such as 3 of 5 sent, the message is "3", the records-sent
					// text, "2" and the failed text.
					result = count + getString(R.string.records_sent) + (formUpload - count )+ getString(R.string.failed);
				}
			} else {
				result = getString(R.string.no_records);
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if(pd != null) pd.dismiss();
			// The outcome is shown on the adapter's summary page.
			adapter.setNotification(result);
			adapter.setNotificationTtext();
		}

	}




}
