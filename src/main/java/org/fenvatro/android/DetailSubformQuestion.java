/*
 * Runs one subform's question-by-question entry screen: each question is a page in a swipeable
 * pager, followed by an end page that summarizes the subform's records. GetRecordData loads the
 * questions in the background, either from a list the caller passes or from the database, and may
 * lay saved temporary answers and a pending photo path over them. It then builds an
 * AnswerPageSubAdapter subclass whose callbacks route button taps to subform navigation, photo
 * capture and GPS, and toggle swipe blocking on the pager. Each page change goes through
 * checkPageStatus. Leaving runs Save and then exit, which opens SubformAddRecordActivity. State is
 * shared through LastStatusSaveControl, mainly its close-accidentally flag and position, and
 * through default SharedPreferences keys for the current record ids and the pending image capture.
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
import android.content.res.Configuration;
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
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.Objects.Question;
import org.fenvatro.android.Objects.QuestionExtra;
import org.fenvatro.android.Objects.QuestionExtraOldData;
import org.fenvatro.android.adapters.AnswerPageSubAdapter;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.controls.LastStatusSaveControl;
import org.fenvatro.android.controls.RelevantConvertTool;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.multimedia.AlbumStorageDirFactory;
import org.fenvatro.android.multimedia.BaseAlbumDirFactory;
import org.fenvatro.android.multimedia.FroyoAlbumDirFactory;
import org.fenvatro.android.multimedia.ImageProcessor;
import org.fenvatro.android.utils.SkipLogicUtil;
import org.fenvatro.android.utils.Statics;
import org.fenvatro.android.views.AViewPager;
import org.fenvatro.android.views.ShowToastNotification;

/**
 * The activity is itself the pager's page listener and the click listener for the back icon and
 * back title.
 */
public class DetailSubformQuestion extends FragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * Its swipe blocks and block message are set both by the adapter callbacks and by
	 * checkPageStatus.
	 */
	private AViewPager pager;

	private TextView tv_title_bar, tv_title_back;

	private AnswerPageSubAdapter adapter;
	private ImageView imvBack;

	private SaveControl app;

	private DBAdapter mDB;

	/**
	 * The load in progress; getData cancels it before starting a new one.
	 */
	private GetRecordData task;

	private RelevantConvertTool relevant;

	private Save taskSave;

	/**
	 * Set to true when the last page is reached.
	 */
	public boolean swipeRight = false;

	/**
	 * Written by GetRecordData on its worker thread; it holds either the list handed to getData or
	 * the rows read from the database.
	 */
	ArrayList<QuestionExtra> result = null;

	/**
	 * Action strings passed as the last argument of subformPrompt.Subform. Save only saves the
	 * attempt when it is given a non-null value such as REVIEW_ANSWER.
	 */
	public static final String ADD_NEW_RECORD = "add";

	public static final String REVIEW_ANSWER = "review";

	/**
	 * Keeps screen, ids, title, page position and the close-accidentally flag across activity
	 * instances.
	 */
	private LastStatusSaveControl statusSave;

	/**
	 * True while the end page is shown; Save.onPostExecute skips exit in that case.
	 */
	boolean isEndofform;

	LinearLayout endlayout;

	SubformPromptUI subformPrompt = new SubformPromptUI();

	/**
	 * A snapshot of the questions as first loaded, handed back out through exit. When the intent
	 * already carries one, it is kept and not rebuilt.
	 */
	ArrayList<QuestionExtraOldData> oldQuestionList;

	Attempt oldAttempt;

	ImageProcessor imageProcessor;

	ShowToastNotification showToastNotification;

	/**
	 * Target file of the current camera capture; onSaveInstanceState keeps its path under "SFile".
	 */
	File imagefile = null;

	/**
	 * Set by the photo button; onSaveInstanceState writes state only while this is true.
	 */
	boolean containsImage = false;

	AlbumStorageDirFactory mAlbumStorageDirFactory = null;

	/**
	 * Question on the current page, set by checkPageStatus; the photo and location flows act on
	 * it.
	 */
	QuestionExtra question;

	SharedPreferences sharedPreferences;

	/**
	 * Request code that onActivityResult matches to recognize the camera result.
	 */
	static final int IMAGE_CAPTURE_REQUEST = 194;

	String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detail_subform_question);

		statusSave = new LastStatusSaveControl(this);

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		statusSave.setScreen(LastStatusSaveControl.SCREEN_FORM_ADD_RECORD);
		// The subform id and key are stored before the flag check, so they always come from the
		// intent.
		statusSave.setSubformID(getIntent().getLongExtra(Keys.SUBFORM_ID, -1));
		statusSave.setSubKeyWord(getIntent().getStringExtra(Keys.SUBFORM_KEY));

		imageProcessor = new ImageProcessor();
		showToastNotification = new ShowToastNotification(
				getApplicationContext());

		// exit clears this flag. So a clean start takes its attempt, position and titles from the
		// intent, while after an accidental close the values already held by statusSave are
		// reused.
		if (!statusSave.isCloseAccidently()) {

			statusSave.setAttempt(getIntent().getLongExtra(Keys.ATTEMPT, -1));

			statusSave.setReview(getIntent().getBooleanExtra(Keys.FROM_REVIEW,
					false));

			statusSave.setQuestionDetailPos(getIntent().getIntExtra(Keys.POS,
					0));

			statusSave.setFormTitle(getIntent().getStringExtra(Keys.FORM_TITLE));

			statusSave.setFormID(getIntent().getLongExtra(Keys.FORM_ID, -1));

			statusSave.setSubKeyWord(getIntent().getStringExtra(
					Keys.SUBFORM_KEY));

			// These keys are the same extras that exit puts on the intent it sends.
			if (getIntent().getExtras().containsKey("oldSubFormQuestionList")) {
				oldQuestionList = (ArrayList<QuestionExtraOldData>) getIntent()
						.getExtras().get("oldSubFormQuestionList");
			}

			if (getIntent().getExtras().containsKey("oldAttempt")) {
				oldAttempt = (Attempt) getIntent().getExtras()
						.get("oldAttempt");

			}

			if (oldQuestionList != null && oldQuestionList.size() > 0) {

			}

		}

		// getAlbumDir later asks this factory for the picture directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		} else {
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
		}

		init();

	}

	@Override
	protected void onStop() {
		if (adapter != null) {
			adapter.stopUpdatingLocation();
		}
		super.onStop();
	}

	@Override
	protected void onStart() {
		if (adapter != null) {
			adapter.startUpdatingLocation();
		}
		super.onStart();
	}

	/**
	 * Wires the title bar and back controls, builds the helpers and starts the load. Passing
	 * isCloseAccidently makes a restart after an accidental close reload temporary answers.
	 */
	private void init() {
		tv_title_bar = (TextView) findViewById(R.id.tv_title_bar);
		tv_title_bar.setText(getIntent().getStringExtra(Keys.SUBFORM_KEY));
		tv_title_bar.setSelected(true);
		tv_title_back = (TextView) findViewById(R.id.tv_back);
		tv_title_back.setText(statusSave.getFormTitle());
		tv_title_back.setSelected(true);
		imvBack = (ImageView) findViewById(R.id.imv_back);
		Button btnSetting = (Button) findViewById(R.id.btn);
		btnSetting.setVisibility(View.GONE);
		imvBack.setOnClickListener(this);
		tv_title_back.setOnClickListener(this);

		pager = (AViewPager) findViewById(R.id.pager);
		// Both the listener and, in setAdapter, the pager adapter are attached only above FROYO.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			pager.setOnPageChangeListener(this);
		}

		app = new SaveControl(this);

		mDB = new DBAdapter(this);
		// The tool starts without a list; GetRecordData.onPostExecute supplies the loaded
		// questions through setLst.
		relevant = new RelevantConvertTool(null);
		getData(null, statusSave.isCloseAccidently());

		// Raised right away, so if the process ends before exit clears it, the next onCreate
		// treats the close as accidental.
		statusSave.setCloseAccidently(true);

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int pos) {
		// getCurrentFocus can return null when no view has focus; the catch absorbs that case.
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {

		}

		checkPageStatus(pos);
		// The position is recorded so a recreated screen reopens on the same page.
		statusSave.setQuestionDetailPos(pos);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	/**
	 * A null or empty list makes the task read the questions from the database.
	 */
	private void getData(ArrayList<QuestionExtra> lstQuestion,
			boolean isLoadTempAnswer) {
		if (task != null)
			task.cancel(true);
		task = new GetRecordData(lstQuestion, isLoadTempAnswer);
		task.execute();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// When the global update-now flag is set, the attempt is saved, then PartialSave writes
		// the answers and brings AddRecordActivity to the front.
		if (Statics.isUpdateNowSelected) {

			/* Call Save and then open the add record screen */

			adapter.saveAttempt();
			PartialSave ps = new PartialSave();
			ps.execute();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State is kept only during a photo capture, because the camera app runs in front and this
		// activity may be rebuilt before the result arrives. The adapter is serialized to
		// save_sub_object.bin in internal files; an IOException is ignored.
		if (containsImage) {
			if (imagefile != null)
				outState.putString("SFile", imagefile.getAbsolutePath());

			outState.putSerializable("QuestionExtra", question);

			try {
				ObjectOutputStream oos = new ObjectOutputStream(
						new FileOutputStream(new File(getFilesDir(),
								"save_sub_object.bin")));
				oos.writeObject(adapter);
				oos.flush();
				oos.close();

			} catch (IOException ex) {

			}

		}

	}

	/**
	 * Mirrors onSaveInstanceState: the question it saved tells that a photo was being taken.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This key is written only while containsImage was true, so its presence restores that
		// flag.
		containsImage = savedInstanceState.containsKey("QuestionExtra");
		if (containsImage) {
			if (savedInstanceState.containsKey("SFile")) {
				imagefile = new File(savedInstanceState.getString("SFile"));
			}

			if (savedInstanceState.containsKey("QuestionExtra")) {
				question = (QuestionExtra) savedInstanceState
						.getSerializable("QuestionExtra");
			}

			/* Reload the adapter */
			app = new SaveControl(this);

			// If reading fails, the adapter keeps its previous value; onActivityResult chooses its
			// branch by whether the adapter is null.
			try {
				File tmp = new File(getFilesDir(), "save_sub_object.bin");
				ObjectInputStream ois = new ObjectInputStream(
						new FileInputStream(tmp));
				adapter = (AnswerPageSubAdapter) ois.readObject();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows the page at pos and then runs the page check for it.
	 */
	private void setAdapter(final int pos) {

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			pager.setAdapter(adapter);
			pager.setCurrentItem(pos);
		}

		// The check is posted so it runs after the adapter and current item have been applied. It
		// runs even on FROYO, where the pager gets no adapter.
		pager.post(new Runnable() {

			@Override
			public void run() {
				// no questions loaded: no page to check
				if (adapter != null)
					checkPageStatus(pos);
			}
		});

	}

	private void getRecordCount() {
		new getRecordCount().execute();
	}

	/**
	 * The last index is the end page. With getCount() 5, pos 4 shows the subform summary and pos 0
	 * to 3 are questions.
	 */
	private void checkPageStatus(int pos) {
		if (pos == adapter.getCount() - 1) {
			setEndofform(true);

			// The attempt is saved before the count task starts.
			adapter.saveAttempt();

			imvBack.setVisibility(View.GONE);
			tv_title_back.setVisibility(View.GONE);
			tv_title_bar.setVisibility(View.VISIBLE);

			tv_title_bar.setText(statusSave.getSubKeyWord());

			// On the end page all swipe blocks are cleared so the user can move back freely.
			pager.setBlockMessage(null);
			pager.setBlockSwipe(false);
			swipeRight = true;
			endlayout = (LinearLayout) findViewById(R.id.ln_subform);
			getRecordCount();

		} else {
			setEndofform(false);
			pager.setBackgroundColor(Color.parseColor("#eff7ff"));
			tv_title_back.setVisibility(View.GONE);
			tv_title_bar.setVisibility(View.VISIBLE);
			imvBack.setVisibility(View.VISIBLE);
			
			
			adapter.setPos(pos);
			question = adapter.getItem(pos);

			// This message is what the pager shows when a swipe is blocked; the adapter's
			// callbacks decide when blocking applies.
			pager.setBlockMessage(getString(R.string.must_answer));
			adapter.updateAttempt(question);
			// Numbering comes from the question's level and getFullCount, which can differ from
			// the pager position and getCount. A question at level 2 of 7 shows "3/7".
			tv_title_bar.setText(question.getLevel() + 1 + "/"
					+ adapter.getFullCount());

			// Question types not listed here leave the soft keyboard as it is.
			if (question.getType().equals(Question.TYPE_CHECKBOX)
					|| question.getType().equals(Question.TYPE_DROPDOWN)
					|| question.getType().equals(Question.TYPE_RADIO)
					|| question.getType().equals(Question.TYPE_INFORMATION)
					|| question.getType().equals(Question.TYPE_DATE)
					|| question.getType().equals(Question.TYPE_GPS)
					|| question.getType().equals(Question.TYPE_SUBFORM)
					|| question.getType().equals(Question.TYPE_STRING)) {
				HideKeyBoard();
			}
		}
	}

	private void HideKeyBoard() {

		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {

		}

	}

	/**
	 * Loads the questions behind a non-cancelable progress dialog, then builds the adapter and
	 * moves to the stored position.
	 */
	public class GetRecordData extends
			AsyncTask<String, Void, ArrayList<QuestionExtra>> {

		private ProgressDialog pd;

		private final ArrayList<QuestionExtra> questions;
		private boolean isLoadTempAnswer = false;

		public GetRecordData(ArrayList<QuestionExtra> lst,
				boolean isLoadTempAnswer) {
			this.questions = lst;
			this.isLoadTempAnswer = isLoadTempAnswer;
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(DetailSubformQuestion.this);
			pd.setCancelable(false);
			pd.setMessage(getString(R.string.getting_data));
			pd.show();
		}

		@Override
		protected ArrayList<QuestionExtra> doInBackground(String... params) {

			// A non-empty list passed in wins. Otherwise questions are read for the user, the
			// subform id and the current subform record id, with -1 when a value is absent.
			if (questions != null && questions.size() > 0) {
				result = questions;
			} else {
				result = mDB.getQuestionExtras(
						app.getUserName(),
						getIntent().getLongExtra(Keys.SUBFORM_ID, -1),
						sharedPreferences
								.getLong(Keys.CURRENT_SUBFORM_RECORD_ID, -1));
			}

			// After an accidental close, a stored temporary answer replaces the loaded one, but
			// only when it is non-null.
			if (isLoadTempAnswer) {
				for (QuestionExtra questionExtra : result) {

					String tmpAnswer = mDB.getAnswerTmp(questionExtra.getID());
					if (tmpAnswer != null) {
						questionExtra.setAnswer(tmpAnswer);
					}

					// An image question whose id matches the stored capture name takes the stored
					// path. Both keys are then removed so the path is applied once. apply writes
					// asynchronously, while commit, used at or below FROYO, writes synchronously.
					if (questionExtra.getType().equals(
							QuestionExtra.TYPE_IMAGE)) {
						String name = sharedPreferences.getString(
								Keys.CAPTURED_IMAGE_QUESTION_NAME, "");
						if (name != null && name.equals(questionExtra.getID())) {

							String path = sharedPreferences.getString(
									Keys.CAPTURED_IMAGE_PATH, null);
							if (path != null) {
								questionExtra.setAnswer(path);
								SharedPreferences.Editor editor = sharedPreferences
										.edit();
								editor.remove(Keys.CAPTURED_IMAGE_QUESTION_NAME);
								editor.remove(Keys.CAPTURED_IMAGE_PATH);
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
									editor.apply();
								} else {
									editor.commit();
								}
							}

						}
					}

				}
			}

			// The snapshot is built only when none was passed in. presetFilter is copied only when
			// non-null; otherwise it keeps its default. The subform id is taken from the
			// question's form id.
			if (oldQuestionList == null) {
				oldQuestionList = new ArrayList<>();
				for (int i = 0; i < result.size(); i++) {
					QuestionExtraOldData questionOld = new QuestionExtraOldData();
					QuestionExtra question = result.get(i);

					questionOld.setAnswer(question.getAnswer());
					questionOld.setAttemID(question.getAttemID());
					questionOld.setCalculate(question.getCalculate());
					questionOld.setConstraint(question.getConstraint());
					questionOld.setConstraint_msg(question.getConstraint_msg());
					questionOld.setSubformID(question.getFormID());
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
					questionOld.setFilter(question.getFilter());
					if (question.getPreset_filter() != null) {
						questionOld.setPresetFilter(question.getPreset_filter());
					}
					oldQuestionList.add(questionOld);

				}

			}

			return result;
		}

		@Override
		protected void onPostExecute(final ArrayList<QuestionExtra> result) {

			if (pd.isShowing()) {
				pd.dismiss();
			}

			// At least one question is needed. Otherwise a toast is shown and the adapter stays
			// null, and setAdapter still runs.
			if (result != null && result.size() >= 1) {

				relevant.setLst(result);

				// The subclass routes footer button taps and turns the swipe callbacks into pager
				// blocks.
				adapter = new AnswerPageSubAdapter(
						DetailSubformQuestion.this,
						getIntent().getLongExtra(Keys.SUBFORM_ID, -1),
						sharedPreferences.getLong(
								Keys.CURRENT_SUBFORM_RECORD_ID, 0), result,
						statusSave.isReview()) {

					private static final long serialVersionUID = 1L;

					@Override
					public void onClick(View v) {

						super.onClick(v);

						// Review, add and next pass the adapter's attempt id. Previous instead
						// passes the current subform record id from preferences.
						if (v.getId() == R.id.btn_sub_review) {
							subformPrompt.Subform(
									DetailSubformQuestion.this,
									statusSave.getSubformID(),
									sharedPreferences.getInt(
											Keys.CURRENT_FORM_POS, 0),
									statusSave.getSubKeyWord(),
									statusSave.isReview(),
									adapter.getAttemptID(),
									statusSave.getSubKeyWord(), REVIEW_ANSWER);
						}

						if (v.getId() == R.id.btn_sub_add) {
							subformPrompt.Subform(
									DetailSubformQuestion.this,
									statusSave.getSubformID(),
									sharedPreferences.getInt(
											Keys.CURRENT_FORM_POS, 0),
									statusSave.getSubKeyWord(),
									statusSave.isReview(),
									adapter.getAttemptID(),
									statusSave.getSubKeyWord(), ADD_NEW_RECORD);
						}

						if (v.getId() == R.id.btn_sub_next) {
							subformPrompt.Subform(
									DetailSubformQuestion.this,
									statusSave.getSubformID(),
									sharedPreferences.getInt(
											Keys.CURRENT_FORM_POS, 0),
									statusSave.getSubKeyWord(),
									statusSave.isReview(),
									adapter.getAttemptID(),
									statusSave.getSubKeyWord(),
									"next");
						}

						if (v.getId() == R.id.btn_sub_prev) {
							subformPrompt.Subform(
									DetailSubformQuestion.this,
									statusSave.getSubformID(),
									sharedPreferences.getInt(
											Keys.CURRENT_FORM_POS, 0),
									statusSave.getSubKeyWord(),
									statusSave.isReview(),
									sharedPreferences.getLong(
											Keys.CURRENT_SUBFORM_RECORD_ID, 0),
									statusSave.getSubKeyWord(),
									"previous");
						}

						// The flag is raised before the camera starts so that onSaveInstanceState
						// keeps the capture state.
						if (v.getId() == R.id.btn_photo) {
							containsImage = true;
							getImage();
						}

						// A request is made only when both fine and coarse location are missing.
						// The answer comes back to onRequestPermissionsResult under the
						// fine-location code. initiateLocationScan here is the adapter's own
						// method.
						if (v.getId() == R.id.btn_scan) {
							/* Handle GPS Capture */

							if (ActivityCompat.checkSelfPermission(
									DetailSubformQuestion.this,
									Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
									&& ActivityCompat.checkSelfPermission(
											DetailSubformQuestion.this,
											Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
								ActivityCompat
										.requestPermissions(
												(Activity) adapter.getContext(),
												new String[] {
														Manifest.permission.ACCESS_FINE_LOCATION,
														Manifest.permission.ACCESS_COARSE_LOCATION },
												Keys.MY_PERMISSIONS_ACCESS_FINE_LOCATION);

							} else {

								initiateLocationScan(DetailSubformQuestion.this.question);

							}

						}
					}

					@Override
					public void shouldSwipe(boolean status) {
						// The value is inverted: shouldSwipe(true) removes the right-swipe block.
						pager.setBlockRightSwipe(!status);

					}

					@Override
					public void msgSwipe(String value) {
						pager.setBlockMessage(value);

					}

					@Override
					public void canSwipe(boolean status) {
						// Inverted as well: canSwipe(false) blocks swiping in both directions.
						pager.setBlockSwipe(!status);
					}

				};

				// getImage sets CAPTURE_IMAGE before launching the camera. On the next load, the
				// list passes through SkipLogicUtil.filterList and the flag is removed, so this
				// happens once per capture.
				if (sharedPreferences
						.getBoolean(Keys.CAPTURE_IMAGE, false)) {
					adapter.setLst(SkipLogicUtil.filterList(result));
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.remove(Keys.CAPTURE_IMAGE);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
						editor.apply();
					} else {
						editor.commit();
					}
				}

			} else {
				Toast.makeText(DetailSubformQuestion.this,
						getString(R.string.cant_get), Toast.LENGTH_SHORT)
						.show();
				adapter = null;

			}

			// Reopens the stored page, even when the adapter is null.
			setAdapter(statusSave.getQuestionDetailPos());

			statusSave.setCloseAccidently(true);

		}

	}

	/**
	 * Counts this subform's records under the parent record held in CURRENT_RECORD_ID (0 when
	 * absent), then has the adapter show the count on the end page.
	 */
	private class getRecordCount extends AsyncTask<Void, Void, Integer> {

		public getRecordCount() {
		}

		@Override
		protected Integer doInBackground(Void... params) {
			long parentRecordId = sharedPreferences.getLong(
					Keys.CURRENT_RECORD_ID, 0);

			return mDB.getSubformRecordCount(app.getUserName(), getIntent()
					.getLongExtra(Keys.SUBFORM_ID, -1), parentRecordId);
		}

		@Override
		protected void onPostExecute(Integer count) {
			super.onPostExecute(count);

			adapter.ShowInformation(statusSave.getSubKeyWord(), count);

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Both ids default to 0 when missing from preferences.
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		long parentRecordId = sharedPreferences.getLong(
				Keys.CURRENT_RECORD_ID, 0);
		long recordID = sharedPreferences.getLong(
				Keys.CURRENT_SUBFORM_RECORD_ID, 0);

		if (requestCode == IMAGE_CAPTURE_REQUEST
				&& resultCode == RESULT_OK) {

			// The answer is the plain absolute path, with no file: prefix.
			question.setAnswer(imagefile.getAbsolutePath());

			// A null adapter means the screen has no pages, for example after recreation, so the
			// answer goes straight to the database under the current subform record and its
			// parent.
			if (adapter == null) {
				question.setAnswer(imagefile.getAbsolutePath());
				// Handle when pictures are taken out of the form
				mDB.createAnswer(recordID, question.getID(),
						question.getAnswer(), question.getFormID(),
						parentRecordId, question.getPreset_filter());
			} else {
				// Handle when images are taken from within the form
				adapter.displaySavedImage(imagefile.getAbsolutePath(),
						adapter.getPos());
				// Marking the adapter changed feeds the isDataChanged extra that exit sends.
				adapter.setIsChanged(true);
				adapter.updateAttempt(question);
				imagePath = null;
			}

		}

		// On cancel only a message is shown; the question's answer is left as it was.
		if (requestCode == IMAGE_CAPTURE_REQUEST
				&& resultCode == Activity.RESULT_CANCELED) {

			showToastNotification
					.ShowMessage(getString(R.string.activity_question_image_cancelled));

		}

	}

	/**
	 * The file name uses the parent record id (CURRENT_RECORD_ID, default 0) and the current
	 * question's id; this call also reloads the shared preferences field.
	 */
	private File setUpPhotoFile() throws IOException {

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		long recordId = sharedPreferences.getLong(
				Keys.CURRENT_RECORD_ID, 0);

		File f = CreateImageFile(Long.toString(recordId), question.getID(),
				app.getUserName());
		imagePath = f.getAbsolutePath();

		return f;
	}

	public File CreateImageFile(String recordID, String questionID,
			String username) throws IOException {
		// createTempFile puts generated digits between prefix and suffix, so record 12 and
		// question "age" give a name like 12_age plus digits plus .jpg. With a null directory it
		// falls back to the system temporary directory.
		File capturedImage = File.createTempFile(recordID + "_" + questionID,
				".jpg", getAlbumDir());

		imagePath = "file:" + capturedImage.getAbsolutePath(); // Use file: as a
																// prefix

		return capturedImage;
	}

	/**
	 * Returns null when external storage is not mounted, or when the directory could not be made
	 * and does not exist. mkdirs also returns false for an existing directory, hence the exists
	 * check.
	 */
	private File getAlbumDir() {
		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			storageDir = mAlbumStorageDirFactory
					.getAlbumStorageDir(getString(R.string.app_name));

			if (storageDir != null) {
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						return null;
					}
				}
			}

		}

		return storageDir;
	}

	private void getImage() {

		// From API 23 on, camera and then storage permission are checked. Each missing one is
		// requested and the method returns; a grant calls getImage again, so two grants may be
		// needed in turn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Check for camera permissions
			if (ContextCompat.checkSelfPermission(getApplicationContext(),
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.CAMERA },
						Keys.MY_PERMISSIONS_CAMERA);
				return;
			}

			// Check for write to disk permission
			if (ContextCompat
					.checkSelfPermission(getApplicationContext(),
							Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								Keys.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
				return;
			}
		}

		Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, 0);

		// Nothing happens when no app can handle the capture intent.
		if (captureImage.resolveActivity(getPackageManager()) != null) {
			try {

				imagefile = setUpPhotoFile();

				imagePath = imagefile.getAbsolutePath();

				Uri uri;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

					uri = FileProvider.getUriForFile(
							this,
							getApplicationContext().getPackageName()
									+ ".provider", imagefile);
				} else {
					uri = Uri.fromFile(imagefile);
				}

				// The question id, path and capture flag are stored before launching, so a reload
				// can restore the answer even if this activity is rebuilt.
				if (imagefile != null) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString(Keys.CAPTURED_IMAGE_QUESTION_NAME,
							question.getID());
					editor.putString(Keys.CAPTURED_IMAGE_PATH,
							imagePath);
					editor.putBoolean(Keys.CAPTURE_IMAGE, true);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
						editor.apply();
					} else {
						editor.commit();
					}
					captureImage.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(captureImage, IMAGE_CAPTURE_REQUEST);

				}
			} catch (IOException ex) {
				ex.printStackTrace();
				// On failure both fields are reset so no stale target remains.
				imagefile = null;
				imagePath = null;

			}
		}
	}

	/**
	 * super is not called, so back never finishes this screen directly; Save decides whether exit
	 * runs.
	 */
	@Override
	public void onBackPressed() {
		adapter.saveAttempt();

		save(REVIEW_ANSWER);

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Clearing the flag makes the next instance of this screen start from its intent. The attempt
	 * extra carries the current subform record id.
	 */
	private void exit(String value) {

		statusSave.setCloseAccidently(false);

		Intent i = new Intent();
		i.putExtra(Keys.FORM_ID, statusSave.getFormID());
		i.putExtra(Keys.FORM_TITLE, statusSave.getFormTitle());
		i.putExtra("oldSubFormQuestionList", oldQuestionList);
		i.putExtra("oldAttempt", oldAttempt);
		i.putExtra(Keys.ATTEMPT, sharedPreferences.getLong(
				Keys.CURRENT_SUBFORM_RECORD_ID, 0));
		i.putExtra(Keys.FROM_REVIEW, true);
		i.putExtra(Keys.SUBFORM_KEY, statusSave.getSubKeyWord());
		i.putExtra(Keys.SUBFORM_ID, statusSave.getSubformID());
		i.putExtra(Keys.isDataChanged, adapter.getIsChanged());
		i.setClass(this, SubformAddRecordActivity.class);
		startActivity(i);

	}

	/**
	 * A previous save still pending is cancelled. get() blocks the calling thread until
	 * doInBackground finishes.
	 */
	private void save(String value) {

		if (taskSave != null)
			taskSave.cancel(true);
		taskSave = new Save(value);
		try {
			taskSave.execute().get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Saves the attempt and sets the adapter's notification text, then leaves the screen unless
	 * the end page is showing.
	 */
	private class Save extends AsyncTask<Void, Void, Void> {

		ProgressDialog pd;
		String value = null;

		public Save(String value) {
			this.value = value;
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(DetailSubformQuestion.this);
			pd.setMessage(getResources().getString(R.string.save_progress));
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (value != null) {

				// When the save fails, the incomplete-form message is shown. Otherwise the message
				// depends on AUTO_UPLOAD in the FENVATRO_PREFERENCE preferences, which defaults to
				// false.
				if (!adapter.saveAttempt()) {
					adapter.setNotification(getString(R.string.not_complete_form));
				} else {
					// Determine whether or not to upload
					SharedPreferences pref = getSharedPreferences(
							"FENVATRO_PREFERENCE", 0);
					boolean autoUpload = pref.getBoolean("AUTO_UPLOAD",
							false);

					if (autoUpload) {
						adapter.setNotification(getString(R.string.complete_load));

					} else {
						adapter.setNotification(getString(R.string.complete_not_load));

					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// From the end page, leaving only saves and stays on the screen.
			if (!isEndofform) {
				exit(value);
			}

			if (pd.isShowing()) {
				if (pd != null) {
					pd.dismiss();
				}
			}

		}

	}

	@Override
	public void onClick(View v) {
		// Taps are ignored while the back title is visible. A null view also triggers the save.
		if (tv_title_back.getVisibility() == View.VISIBLE)
			return;

		if (v == null || v == imvBack) {
			save(REVIEW_ANSWER);
		}
	}

	public boolean isEndofform() {
		return isEndofform;
	}

	public void setEndofform(boolean isEndofform) {
		this.isEndofform = isEndofform;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {

		switch (requestCode) {

		// Only the first grant result is checked. A grant records location_granted as 1 and starts
		// the scan for the current question.
		case Keys.MY_PERMISSIONS_ACCESS_FINE_LOCATION: {
			// If user did not accept GPS services, cannot provide location
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				statusSave.setLocation_granted(1);
				adapter.initiateLocationScan(question);
			} else {
				showToastNotification
						.ShowMessage("This feature requires you to enable the location permission");
			}
			break;
		}

		// The storage and camera grants both re-enter getImage, which checks the next permission
		// or starts the capture.
		case Keys.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				getImage();
			} else {
				showToastNotification
						.ShowMessage("This feature requires you to enable the write to disk permission");
			}
			break;

		}

		case Keys.MY_PERMISSIONS_CAMERA: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				getImage();
			} else {
				showToastNotification
						.ShowMessage("This feature requires you to enable the camera permission");
			}
			break;
		}

		}
	}

	/**
	 * Writes every answer to the database, then brings AddRecordActivity to the front.
	 */
	private class PartialSave extends AsyncTask<Void, Void, Void> {

		@SuppressLint("UseValueOf")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (adapter != null) {

				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				long parentRecordId = sharedPreferences.getLong(
						Keys.CURRENT_RECORD_ID, 0);

				// Nothing is written unless a subform record id above 0 exists.
				if (sharedPreferences.getLong(Keys.CURRENT_SUBFORM_RECORD_ID,
						0) > 0) {
					for (QuestionExtra questionObj : adapter.getFullList()) {

						// Questions in the adapter's current list keep their answer; the others,
						// present only in the full list, are written with an empty answer. Each
						// row carries the parent record id and the question's preset filter.
						if (adapter.getLst().indexOf(questionObj) != -1) {
							mDB.createAnswer(
									adapter.getAttemptID(),
									questionObj.getID(),
									questionObj.getAnswer(),
									getIntent().getLongExtra(
											Keys.SUBFORM_ID, -1),
									parentRecordId, // Adding
									// the
									// parent
									// record
									// id
									questionObj.getPreset_filter());
						} else
							mDB.createAnswer(
									adapter.getAttemptID(),
									questionObj.getID(),
									"",
									getIntent().getLongExtra(
											Keys.SUBFORM_ID, -1),
									parentRecordId, questionObj
											.getPreset_filter());
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			Intent addRecAct = new Intent(DetailSubformQuestion.this,
					AddRecordActivity.class);
			// REORDER_TO_FRONT reuses an existing AddRecordActivity instead of stacking a new one,
			// and runs whether or not answers were written.
			addRecAct.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(addRecAct);

			super.onPostExecute(result);
		}

	}

}
