/*
 * Shows the questions of a form as pages in a ViewPager, plus one extra last page with the
 * end-of-form actions. Each input widget (text watcher, radio and checkbox listeners, date
 * listener, dropdown dialog, GPS scan) writes its answer into the question and calls
 * updateAttempt. updateAttempt stores the answer and touches the attempt row through DBAdapter,
 * rebuilds the visible list lst from fullList by relevance, and refreshes the pager. lst and pos
 * are the shared state: getCount, getItem, the validation loops and filterList all read lst, and
 * setPos must mark the shown page before filterList runs, because pages up to pos are kept
 * unchanged. saveAttempt, called at the end, records the attempt as complete or not and collects
 * the numbers of skipped required questions.
 */
package org.fenvatro.android.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.Objects.IbisForm;
import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.Objects.Question;
import org.fenvatro.android.Objects.QuestionExtra;
import org.fenvatro.android.R;
import org.fenvatro.android.controls.AListViewDialog;
import org.fenvatro.android.controls.LastStatusSaveControl;
import org.fenvatro.android.controls.RelevantConvertTool;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.logic.QuestionLogic;
import org.fenvatro.android.multimedia.BitMapAsync;
import org.fenvatro.android.services.FenvatroLocationService;
import org.fenvatro.android.succint.FindSuccinct;
import org.fenvatro.android.utils.FindMapsApp;
import org.fenvatro.android.utils.LocationUtil;
import org.fenvatro.android.utils.MultiQuestionUtil;

/**
 * Implements View.OnClickListener and TextWatcher itself, so one listener instance serves every
 * page; onTextChanged uses the page at pos, not the view that fired, to find which question to
 * update.
 */
public class AnswerPageAdapter extends PagerAdapter implements Serializable,
		View.OnClickListener, TextWatcher {
	/**
	 * Reapplies relevance filtering through the AsyncTask callbacks; jumpCheck starts it, and the
	 * lst parameter of onPostExecute is always the null that doInBackground returns, so it is not
	 * read.
	 */
	public class FilterList extends
			AsyncTask<String, Void, ArrayList<QuestionExtra>> implements
			Serializable {

		@Override
		protected ArrayList<QuestionExtra> doInBackground(String... params) {
			// the filter runs in onPostExecute, on the main thread, where the pager reads lst;
			// twice, the second pass seeing what the first one cleared
			return null;

		}

		@Override
		protected void onPostExecute(ArrayList<QuestionExtra> lst) {

			AnswerPageAdapter.this.lst = filterList();
			AnswerPageAdapter.this.lst = filterList();
			// Makes the pager recount pages against the refiltered list.
			notifyDataSetChanged();

		}

	}

	private static final long serialVersionUID = -1618023485604245339L;

	/**
	 * Creates an attempt row marked "fenvatro_yes" from the times kept in the default shared
	 * preferences, and stores its id in attemptID.
	 */
	public class SaveRecord extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Each preference read falls back to 0 when its key is absent.
			long currentRecordID = sharedPreferences.getLong(
					Keys.CURRENT_RECORD_ID, 0);
			long lastrecordsave = sharedPreferences.getLong(
					Keys.LAST_RECORD_TIME, 0);

			long completeTime = System.currentTimeMillis();
			long startrecordtime = sharedPreferences.getLong(Keys.START_TIME, 0);

			// completeTime is now; the last-record and start times come from preferences as
			// stored.
			attemptID = dbAdapter.createAttempt(save.getUserName(), formID,
					completeTime, 0, "fenvatro_yes", currentRecordID,
					lastrecordsave, startrecordtime);
			setAttemptID(attemptID);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

		}

	}

	/**
	 * Tag object for a GPS page's scan button, carrying that page's two coordinate views and, in
	 * obj, its question.
	 */
	public class TwoViewHolder {
		public TextView longi;
		public TextView lati;
		private Object obj;
	}

	/**
	 * Same work as updateAttempt split over an AsyncTask: swiping is turned off first, the answer
	 * is stored and lst recomputed in doInBackground, and the result is published with the swipe
	 * state on the main thread.
	 */
	private class UpdateRecord extends
			AsyncTask<Void, Void, ArrayList<QuestionExtra>> {
		QuestionExtra question;
		ProgressDialog pd;
		ArrayList<QuestionExtra> lst;

		public UpdateRecord(QuestionExtra question,
				ArrayList<QuestionExtra> lst) {

			this.question = question;
			this.lst = lst;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			canSwipe(false);
			shouldSwipe(false);

		}

		@Override
		protected ArrayList<QuestionExtra> doInBackground(Void... params) {
			// filterList reads the adapter's own lst and pos, so the result depends on the page
			// shown when the task runs.
			lst = filterList();
			if (question != null) {
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				long parentRecordId = sharedPreferences.getLong(
						Keys.CURRENT_RECORD_ID, 0);
				dbAdapter.createAnswer(parentRecordId, question.getID(),
						question.getAnswer(), question.getFormID(), 0,
						question.getPreset_filter());
				// attemptID above 0 means an attempt row exists; the field starts at -1 and
				// saveAttempt creates the row when it is 0 or less.
				if (attemptID > 0) {
					dbAdapter.updateAtempt(save.getUserName(), formID,
							attemptID, Calendar.getInstance()
									.getTimeInMillis(), "fenvatro_no", 0,
							"fenvatro_yes", 0);
				}

			}
			return lst;
		}

		@Override
		protected void onPostExecute(ArrayList<QuestionExtra> lst) {
			super.onPostExecute(lst);

			// Assigning the outer lst must come before notifyDataSetChanged, or the pager would
			// count pages against the old list.
			AnswerPageAdapter.this.lst = lst;
			notifyDataSetChanged();
			// A non-empty answer goes to canSwipe and an empty one to shouldSwipe, both with the
			// validation result; question must not be null here.
			if (question.getAnswer() != null
					&& question.getAnswer().length() > 0) {

				canSwipe(validate(question));
			} else {
				shouldSwipe(validate(question));
			}

		}
	}

	/**
	 * Set by instantiateItem and consumed by the next getCount, which then calls
	 * notifyDataSetChanged once.
	 */
	private boolean doNotifyDataSetChanged;
	private final LayoutInflater inflater;
	private final DBAdapter dbAdapter;

	private final long formID;
	/**
	 * Never filtered; every call to filterList and filterListPosition builds lst from it.
	 */
	private final ArrayList<QuestionExtra> fullList; // the full list

	private final Activity mContext;

	private final RelevantConvertTool relevant;
	private final QuestionLogic questionLogicService;

	/**
	 * The questions currently reachable; the pager shows lst.size() + 1 pages, the extra one being
	 * the end-of-form page.
	 */
	private ArrayList<QuestionExtra> lst;

	boolean isChanged = false;

	/**
	 * Inflated pages by position, added in instantiateItem and removed in destroyItem.
	 */
	private final SparseArray<View> viewList = new SparseArray<View>();

	ImageView img_show;

	private String notification = "";

	/**
	 * Filled by GetSkipped with level + 1 of each invalid question in lst, and replaced with a new
	 * list by each saveAttempt.
	 */
	private List<Integer> SkippedRequiredQuestionNumbers = new ArrayList<Integer>();

	private int backJ = 0;

	private long attemptID = -1;

	private final SaveControl save; // sharedpreferences control

	private LastStatusSaveControl statussave;

	private final View.OnClickListener radioClickListener;

	private final View.OnClickListener spinerClick;
	private final View.OnClickListener cbClickListener;

	private RadioGroup choices;

	/**
	 * Index of the shown page, set through setPos; filterList keeps lst entries 0..pos and
	 * onTextChanged edits the question at this index.
	 */
	private int pos = 0;

	private TextView tvLongitude;

	private TextView tvLatitude;
	private boolean endOfForm = false;

	/**
	 * A position is appended each time a radio page is bound, so one position can appear more than
	 * once; indexOf finds its first entry when looking for the previous radio page.
	 */
	private ArrayList<Integer> radioPositions = new ArrayList<Integer>();
	/**
	 * Passed to AListViewDialog together with currentPos, the position of the last dropdown page
	 * bound.
	 */
	private ArrayList<Integer> dropPositions = new ArrayList<Integer>();

	private LocationUtil locationUtil;

	private SharedPreferences sharedPreferences;
	private FenvatroLocationService fenvatroLocationService;

	private final InputMethodManager imm;
	private final DatePicker.OnDateChangedListener dateChangeLsn;
	private int currentPos;
	private TextView onUploadData;

	/**
	 * Filter values of the cascading radio question being bound, one per option, split on "#!&#".
	 */
	private String radioFilters[];
	/**
	 * Value that decides which options of a cascading radio question are shown; it comes from the
	 * previous radio page's preset filter.
	 */
	private String preset_filter;
	private FilterList filter;

	/**
	 * atid becomes attemptID, so an attempt already in the database is updated rather than created
	 * again.
	 */
	public AnswerPageAdapter(Activity context, long id, long atid,
			ArrayList<QuestionExtra> lstQuestion, boolean inreview) {
		super();
		fullList = lstQuestion;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		dbAdapter = new DBAdapter(mContext);
		this.attemptID = atid;
		this.formID = id;
		save = new SaveControl(mContext);
		relevant = new RelevantConvertTool(fullList);
		questionLogicService = new QuestionLogic(fullList);
		statussave = new LastStatusSaveControl(mContext);
		// A non-blank saved filter string restores the earlier visible list; otherwise lst is the
		// same list object as fullList.
		if (statussave.getFilteredList() != null
				&& statussave.getFilteredList().trim().length() > 0) {
			lst = filterListPosition(statussave.getFilteredList());
		} else {
			lst = lstQuestion;
		}
		this.locationUtil = new LocationUtil(mContext);
		this.sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		this.imm = (InputMethodManager) context
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Each radio button's tag holds its value and the RadioGroup's tag holds the question; the
		// value becomes both the answer and the preset filter that later cascading radio pages
		// read.
		radioClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((RadioButton) v).isChecked()) {
					RadioGroup p = (RadioGroup) v.getParent();

					QuestionExtra q = (QuestionExtra) p.getTag();

					String option = v.getTag().toString();
					q.setAnswer(option);
					statussave.setPreset_filter(option);

					q.setPreset_filter(option);
					updateAttempt(q);
					isChanged = true;

				}
			}
		};

		// Opens the choice dialog for the dropdown's question; isChanged is set when the dialog
		// opens, whether or not a choice is made.
		spinerClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				QuestionExtra q = (QuestionExtra) v.getTag();
				AListViewDialog diag = new AListViewDialog(
						AnswerPageAdapter.this, q, v, dropPositions, currentPos);
				diag.setTitle(R.string.choose_answer);
				diag.show();
				isChanged = true;

			}
		};

		// Rebuilds the whole answer from the layout's checkboxes, each checked tag followed by
		// "#!&#": checking "a" and "c" gives "a#!&#c#!&#", and none gives "".
		cbClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String answer = "";
				LinearLayout father = (LinearLayout) v.getParent();
				QuestionExtra q = (QuestionExtra) ((LinearLayout) v.getParent())
						.getTag();
				for (int i = 0; i < father.getChildCount(); i++) {
					CheckBox item = (CheckBox) father.getChildAt(i);
					if (item.isChecked()) {
						answer += item.getTag() + "#!&#";
					}
				}
				q.setAnswer(answer);
				updateAttempt(q);
				isChanged = true;

			}
		};

		// Only year, month and day are set, so the stored milliseconds keep the current time of
		// day; picking 3 May 2020 at 14:05 stores 3 May 2020 14:05 local time.
		dateChangeLsn = new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				QuestionExtra q = (QuestionExtra) view.getTag();

				Calendar cal = Calendar.getInstance(Locale.getDefault());
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				q.setAnswer(String.valueOf(cal.getTimeInMillis()));
				updateAttempt(q);
				isChanged = true;

			}
		};
		fenvatroLocationService = new FenvatroLocationService(mContext);
	}


	public void stopUpdatingLocation ()
	{
		if (fenvatroLocationService != null)
		{
			fenvatroLocationService.stopUpdatingLocation();
		}
	}

	public Context getContext() {
		return mContext;
	}

	// used for GPS questions
	public void initiateLocationScan(QuestionExtra q) {
		// Tries three sources in order: the location service, then the coordinates held by
		// locationUtil when both are non-zero, and finally the settings alert with the answer
		// cleared. Answers are stored as longitude#latitude, so longitude 13.4 and latitude 52.5
		// give "13.4#52.5".
		isChanged = true;
		// The scan is for the shown page; the fields may hold a neighbouring page's views.
		tvLongitude = (TextView) viewList.get(pos).findViewById(R.id.tv_longitude);
		tvLatitude = (TextView) viewList.get(pos).findViewById(R.id.tv_latitude);
		// Every branch calls updateAttempt, so the empty answer of the last branch is stored too.
		Location gpsLocation = fenvatroLocationService.getLocation();

		if (gpsLocation != null) {
			tvLongitude.setText(String.valueOf(gpsLocation.getLongitude()));
			tvLatitude.setText(String.valueOf(gpsLocation.getLatitude()));

			q.setAnswer(gpsLocation.getLongitude()+"#"+gpsLocation.getLatitude());
			updateAttempt(q);
		}else if(locationUtil.getLatitude()!=0.0f && locationUtil.getLongitude()!=0.0)
		{
			tvLongitude.setText(String.valueOf(locationUtil.getLongitude()));
			tvLatitude.setText(String.valueOf(locationUtil.getLatitude()));

			q.setAnswer(locationUtil.getLongitude() + "#" + locationUtil.getLatitude());
			updateAttempt(q);
		}
		else {
			fenvatroLocationService.showSettingsAlert(mContext);
			tvLongitude.setText("");
			tvLatitude.setText("");

			q.setAnswer("");
			updateAttempt(q);
		}

	}

	@Override
	public int getCount() {
		// The deferred refresh from instantiateItem runs here, the next time the pager asks for
		// the count.
		if (doNotifyDataSetChanged) {
			doNotifyDataSetChanged = false;
			notifyDataSetChanged();
		}
		// With 5 visible questions this returns 6, the sixth page being the end page; when lst is
		// null the count is fullList.size() with no extra page.
		return (lst != null) ? lst.size() + 1 : fullList.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	public QuestionExtra getItem(int position) {
		// A position equal to lst.size() yields null, which addDataToView renders as the
		// end-of-form page.
		return position < lst.size() ? lst.get(position) : null;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		viewList.remove(position);
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebinds the page with the highest stored key using the question at pos + 1: with pos 3
		// and pages 2, 3 and 4 inflated, page 4 is refilled with lst item 4, so a relevance change
		// made on page 3 shows on the next page.
		int key = viewList.keyAt(viewList.size() - 1);
		if (pos < key) {
			View view = viewList.get(key);
			int index = pos + 1;
			addDataToView(view, index);
		}
		super.notifyDataSetChanged();
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		// Tells getCount to call notifyDataSetChanged once after this page is added.
		doNotifyDataSetChanged = true;
		final View view;
		view = inflater.inflate(R.layout.layout_question_answer, null);
		addDataToView(view, position);
		viewList.put(position, view);
		container.addView(view);
		return view;
	}

	private ProgressBar progressBar;

	private void addDataToView(View view, int position) {
		// statussave is reloaded for each bind, and a saved end-of-form flag shows the end page
		// even when position holds a question.
		QuestionExtra question = getItem(position);
		statussave.reload();
		if (question != null && !statussave.isEndForm()) {
			// Pages are reused between question types, so every answer section is hidden first and
			// only the one for this type is shown again.
			progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
			view.findViewById(R.id.ln_subform).setVisibility(View.GONE);
			view.findViewById(R.id.ln_dropdown).setVisibility(View.GONE);
			view.findViewById(R.id.ln_gps).setVisibility(View.GONE);
			view.findViewById(R.id.ln_multichoices).setVisibility(View.GONE);
			view.findViewById(R.id.edit_answer).setVisibility(View.GONE);
			view.findViewById(R.id.tv_answer).setVisibility(View.GONE);
			view.findViewById(R.id.rdgr).setVisibility(View.GONE);
			view.findViewById(R.id.datePicker).setVisibility(View.GONE);
			view.findViewById(R.id.ln_answer).setVisibility(View.VISIBLE);
			view.findViewById(R.id.ln_upload).setVisibility(View.GONE);
			view.findViewById(R.id.ln_image).setVisibility(View.GONE);

			//If it is a calculate we assign the value to answer field
			String questionCalculate = question.getCalculate();
			if (questionCalculate != null && questionCalculate.length() > 0) {
				question.setAnswer(questionLogicService.evaluateRelevance(questionCalculate));
			}


			TextView tvTitle = (TextView) view.findViewById(R.id.tv_question);
			tvTitle.setTextColor(Color.BLACK);
			// A subform page shows how many subform records exist under the current record id and
			// wires its four buttons to this adapter's onClick.
			if (Question.TYPE_SUBFORM.equals(question.getType())) {
				tvTitle.setText("");
				TextView tv_mess = (TextView) view
						.findViewById(R.id.tv_subform_info);

				tv_mess.setVisibility(View.VISIBLE);
				tv_mess.setText(question.getLabel());

				TextView tv_record_count = (TextView) view
						.findViewById(R.id.tv_info_main_next);

				long parentSubformId = sharedPreferences.getLong(
						Keys.CURRENT_RECORD_ID, 0);

				int count = dbAdapter.getSubformRecordCount(save.getUserName(),
						question.getSubform_id(), parentSubformId);

				tv_record_count.setText(count + " " + question.getKeyword()
						+ " " + mContext.getString(R.string.subform_nav));

				view.findViewById(R.id.ln_subform).setVisibility(View.VISIBLE);
				final int[] myButtons = new int[] { R.id.btn_sub_review,
						R.id.btn_sub_add, R.id.btn_sub_prev,
						R.id.btn_sub_next, };

				Button b1 = (Button) view.findViewById(R.id.btn_sub_add);
				Button b2 = (Button) view.findViewById(R.id.btn_sub_review);

				b1.setText(mContext.getString(R.string.subform_add_pre) + " "
						+ question.getKeyword() + " "
						+ mContext.getString(R.string.subform_add_post));

				b2.setText(mContext.getString(R.string.subform_review_pre) + " "
						+ question.getKeyword() + " "
						+ mContext.getString(R.string.subform_review_post));

				for (int id : myButtons) {
					view.findViewById(id).setOnClickListener(this);
				}

			}

			if (!Question.TYPE_SUBFORM.equals(question.getType())) {
				tvTitle.setText(question.getLabel());
			}

			if (Question.TYPE_INFORMATION.equals(question.getType())) {
				tvTitle.setTextColor(mContext.getResources().getColor(
						R.color.text_record_action));

			} else if (Question.TYPE_STRING.equals(question.getType())) {
				// only the Ibis form's answers (the form ReadIbisRecord fills) show as pictures
				boolean isPixQuestion = FindMapsApp.isMApsInstalled(mContext) && question.getFormID() == IbisForm.FORM_ID;

				// A question that counts as a picture question shows its answer as HTML in a
				// WebView instead of an input field.
				if (!isPixQuestion) {
					//If it is a calculate we will display it as text view
					if (question.getCalculate() != null
							&& question.getCalculate().length() > 0) {
						TextView tv = (TextView) view
								.findViewById(R.id.tv_answer);
						tv.setText(question.getAnswer());
						tv.setVisibility(View.VISIBLE);
					} else {
						EditText qinput = (EditText) view
								.findViewById(R.id.edit_answer);

						qinput.setSingleLine(false);

						qinput.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
						qinput.setVisibility(View.VISIBLE);
						// The watcher is removed while the text is replaced so that binding does
						// not fire onTextChanged and write the answer back; append leaves the
						// cursor after the text.
						qinput.removeTextChangedListener(this);
						qinput.setText("");
						qinput.append(question.getAnswer());
						qinput.addTextChangedListener(this);
						// a page bound to a decimal question before keeps no length limit
						qinput.setFilters(new InputFilter[0]);
					}
				} else {
					// The answer is wrapped in a paragraph as HTML; network images are blocked and
					// no cache or form data is kept.
					WebView webView = (WebView) view.findViewById(R.id.web_view);
					webView.setVisibility(View.VISIBLE);

					final WebSettings webSettings = webView.getSettings();

					webSettings.setDefaultFontSize(10);
					webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
					webSettings.setAppCacheEnabled(false);
					webSettings.setBlockNetworkImage(true);
					webSettings.setLoadsImagesAutomatically(true);
					webSettings.setGeolocationEnabled(false);
					webSettings.setNeedInitialFocus(false);
					webSettings.setSaveFormData(false);

					String html = "<html><p>" + question.getAnswer() + "</p></html>";
					webView.loadData(html, "text/html", "utf-8");
				}

			} else if (Question.TYPE_INTEGER.equals(question.getType())) {
				if (question.getCalculate() != null
						&& question.getCalculate().length() > 0) {
					TextView tv = (TextView) view.findViewById(R.id.tv_answer);
					tv.setText(question.getAnswer());
					tv.setVisibility(View.VISIBLE);
				} else {
					EditText qinput = (EditText) view
							.findViewById(R.id.edit_answer);
					qinput.setVisibility(View.VISIBLE);
					qinput.removeTextChangedListener(this);
					qinput.setText("");
					qinput.append(question.getAnswer());
					qinput.addTextChangedListener(this);
					// Signed integers only; the filters are cleared for the same reason as on
					// string pages.
					qinput.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_SIGNED);
					qinput.setFilters(new InputFilter[0]);
				}

			} else if (Question.TYPE_DECIMAL.equals(question.getType())) {

				if (question.getCalculate() != null
						&& question.getCalculate().length() > 0) {
                    /**
                     * If the question has calculate we show the answer as a textview
                     */
					TextView tv = (TextView) view.findViewById(R.id.tv_answer);
					tv.setText(question.getAnswer());
					tv.setVisibility(View.VISIBLE);
				} else {
					EditText qinput = (EditText) view
							.findViewById(R.id.edit_answer);
					qinput.setVisibility(View.VISIBLE);
					qinput.removeTextChangedListener(this);
					qinput.setText("");
					qinput.append(question.getAnswer());
					qinput.addTextChangedListener(this);
					qinput.setInputType(InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL);
					// Limits a decimal answer to 10 characters: "12345.6789" fits and an eleventh
					// character is refused.
					qinput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
				}

			} else if (Question.TYPE_DATE.equals(question.getType())) {

				DatePicker dpk = (DatePicker) view.findViewById(R.id.datePicker);
				dpk.setVisibility(View.VISIBLE);
				Calendar cal = Calendar.getInstance(Locale.getDefault());
				// A null, empty or non-numeric answer fails to parse; the picker then shows today
				// and that moment becomes the question's answer in memory.
				try {
					long longDate = Long.parseLong(question.getAnswer());
					cal.setTimeInMillis(longDate);
				} catch (Exception ex) {
					if (cal.getTimeInMillis() != 0) {
						question.setAnswer(cal.getTimeInMillis() + "");
					}
				}

				dpk.setTag(question);

				dpk.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH), dateChangeLsn);

			} else if (Question.TYPE_RADIO.equals(question.getType())) {
				// Each radio page rebuilds its buttons from the question's "#!&#"-separated
				// options and values.
				radioPositions.add(position);
				choices = (RadioGroup) view.findViewById(R.id.rdgr);
				choices.removeAllViews();
				choices.setVisibility(View.VISIBLE);

				String[] options = question.getOption().split("#!&#");
				String[] values = question.getValue().split("#!&#");
				if (question.isCascading()) {
					if (question.getFilter() == null) {
						populateRadioQuestion(options, values, question);
					} else {
						// For a cascading question with a filter, only options whose filter entry
						// equals preset_filter are shown: previous answer "north" with filters
						// [north, south, north] shows options 0 and 2, keeping ids 0 and 2.
						radioFilters = question.getFilter().split("#!&#");
						if (radioPositions != null && radioPositions.size() > 0) {
							int currentRadio = radioPositions.indexOf(position);
							// For the first radio page in radioPositions, preset_filter keeps
							// whatever value an earlier bind left in it.
							if (currentRadio != 0) {
								int prevRadion = radioPositions
										.get(currentRadio - 1);
								preset_filter = getItem(prevRadion)
										.getPreset_filter();
							}
						}
						// With no preset filter, no buttons are added.
						if (!(preset_filter == null || preset_filter.length() <= 0)) {
							for (int i = 0; i < radioFilters.length; i++) {
								if (preset_filter.equals(radioFilters[i])) {
									RadioButton rb = new RadioButton(mContext);
									if (options != null && options.length > i) {
										rb.setText(options[i]);
									} else {
										rb.setText(values[i]);
									}
									rb.setGravity(Gravity.LEFT
											| Gravity.CENTER_VERTICAL);
									rb.setTextColor(Color.BLACK);
									// getAnswer() must not be null here.
									if (question.getAnswer().equals(values[i])) {

										rb.setChecked(true);

										statussave.setPreset_filter(values[i]);
									} else {
										rb.setChecked(false);
									}
									rb.setId(i);
									choices.addView(rb);

									choices.setTag(question);

									rb.setTag(values[i]);

									rb.setOnClickListener(radioClickListener);
								}
							}
						}
					}
				} else {
					populateRadioQuestion(options, values, question);
				}

			} else if (Question.TYPE_DROPDOWN.equals(question.getType())) {
				// Dropdown options and values are split on "#", unlike radio and checkbox lists,
				// and the label of the value equal to the answer is shown.
				dropPositions.add(position);
				currentPos = position;

				LinearLayout lnDrp = ((LinearLayout) view
						.findViewById(R.id.ln_dropdown));
				lnDrp.setVisibility(View.VISIBLE);
				lnDrp.setTag(question);
				lnDrp.setOnClickListener(spinerClick);

				TextView tv = (TextView) lnDrp.findViewById(R.id.tv_title);
				String[] options = question.getOption().split("#");
				String[] values = question.getValue().split("#");
				for (int j = 0; j < values.length; j++) {
					if (values[j].equals(question.getAnswer())) {
						if (options != null && options.length > j) {
							tv.setText(options[j]);
						}
						break;
					}
				}
			} else if (Question.TYPE_CHECKBOX.equals(question.getType())) {

				// One checkbox per value; a missing option label falls back to the value itself.
				LinearLayout choicesLayout = (LinearLayout) view
						.findViewById(R.id.ln_multichoices);
				choicesLayout.removeAllViews();
				choicesLayout.setVisibility(View.VISIBLE);

				String[] options = question.getOption().split("#!&#");
				String[] values = question.getValue().split("#!&#");
				for (int i = 0; i < values.length; i++) {

					CheckBox cb = new CheckBox(mContext);

					if (options != null && options.length > i) {
						cb.setText(options[i]);
					} else {
						cb.setText(values[i]);
					}

					cb.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					cb.setTextColor(Color.BLACK);
					choicesLayout.addView(cb);

					if (MultiQuestionUtil.isOptionSelected(question, values[i])) {
						cb.setChecked(true);
					} else {
						cb.setChecked(false);
					}

					choicesLayout.setTag(question);
					cb.setTag(values[i]);
					cb.setOnClickListener(cbClickListener);
				}

			} else if (Question.TYPE_GPS.equals(question.getType())) {

				// An answer of the form "lon#lat" is shown as stored; otherwise the page is
				// prefilled from the location service or locationUtil, and the answer is set in
				// memory only, with no database write.
				LinearLayout lnGPS = ((LinearLayout) view
						.findViewById(R.id.ln_gps));
				lnGPS.setVisibility(View.VISIBLE);

				tvLongitude = (TextView) view.findViewById(R.id.tv_longitude);
				tvLatitude = (TextView) view.findViewById(R.id.tv_latitude);

				Button btnScan = (Button) view.findViewById(R.id.btn_scan);

				lnGPS.setVisibility(View.VISIBLE);

				if (question.getAnswer() != null
						&& question.getAnswer().contains("#")) {
					String[] abcStrings = question.getAnswer()
							.split("#");
					try {
						float longi = Float.parseFloat(abcStrings[0]);
						float lat = Float.parseFloat(abcStrings[1]);

						tvLongitude.setText(String.valueOf(longi));
						tvLatitude.setText(String.valueOf(lat));
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				} else {

					Location location = fenvatroLocationService.getLocation();
					if (location != null) {
						tvLongitude.setText(String.valueOf(location
								.getLongitude()));
						tvLatitude.setText(String.valueOf(location
								.getLatitude()));

						question.setAnswer(location.getLongitude() + "#" + location.getLatitude());
					} else if(locationUtil.getLatitude()!=0.0f && locationUtil.getLongitude()!=0.0)
					{
						tvLongitude.setText(String.valueOf(locationUtil.getLongitude()));
						tvLatitude.setText(String.valueOf(locationUtil.getLatitude()));

						question.setAnswer(locationUtil.getLongitude() + "#" + locationUtil.getLatitude());
					}
				}

				// The scan button carries this page's coordinate views and question in its tag.
				TwoViewHolder twoHolder = new TwoViewHolder();
				twoHolder.longi = tvLongitude;
				twoHolder.lati = tvLatitude;

				twoHolder.obj = question;

				btnScan.setTag(twoHolder);
				btnScan.setOnClickListener(this);

			} else if (Question.TYPE_IMAGE.equals(question.getType())) {
				tvTitle.setText(question.getLabel());
				LinearLayout lnimage = ((LinearLayout) view
						.findViewById(R.id.ln_image));
				lnimage.setVisibility(View.VISIBLE);
				Button btn_image = (Button) view.findViewById(R.id.btn_photo);
				img_show = (ImageView) view.findViewById(R.id.imv_show);

				btn_image.setOnClickListener(this);

				// A saved answer is taken as an image file path.
				if (question.getAnswer() != null
						&& question.getAnswer().length() > 0) {
					displaySavedImage(question.getAnswer(), position);
				} else {
					img_show.setImageDrawable(null);
				}

			} else if (!(Question.TYPE_SUBFORM.equals(question.getType()))) {
				tvTitle.setText(mContext.getString(R.string.error_que)
						+ question.getType()
						+ mContext.getString(R.string.unknown));

			}
		} else {
			// End page: the attempt's GPS stamp is filled in when missing, and each action view is
			// wired to this adapter's onClick; tvNotification is kept so setNotificationTtext can
			// update it later.
			updateGPSStamp(attemptID);
			view.findViewById(R.id.ln_answer).setVisibility(View.GONE);
			view.findViewById(R.id.ln_upload).setVisibility(View.VISIBLE);
			view.findViewById(R.id.ln_subform).setVisibility(View.GONE);
			tvNotification = (TextView) view
					.findViewById(R.id.tv_notification);
			TextView onReviewAnswers = (TextView) view
					.findViewById(R.id.tv_review);
			TextView onAddNewRecord = (TextView) view
					.findViewById(R.id.tv_add_new_record);
			onUploadData = (TextView) view
					.findViewById(R.id.tv_upload_data);
			TextView onGoBackToLastQuestion = (TextView) view
					.findViewById(R.id.tv_goback);
			TextView onGoToFormList = (TextView) view
					.findViewById(R.id.tv_gotoformlist);

			TextView exportSuccinct = (TextView) view
					.findViewById(R.id.tv_succinct_export);

			// Show succinct export button only if its installed
			if (FindSuccinct.isInstalled(mContext)) {
				exportSuccinct.setVisibility(View.VISIBLE);
			}

			exportSuccinct.setOnClickListener(this);
			onReviewAnswers.setOnClickListener(this);
			onAddNewRecord.setOnClickListener(this);
			onUploadData.setOnClickListener(this);
			onGoBackToLastQuestion.setOnClickListener(this);
			onGoToFormList.setOnClickListener(this);

		}

	}

	/**
	 * preset_filter is assigned for every button, so after the loop it holds the last value:
	 * values [a, b, c] leave "c" even when "b" is checked.
	 */
	private void populateRadioQuestion(String[] options, String[] values,
			QuestionExtra question) {
		for (int i = 0; i < values.length; i++) {
			RadioButton rb = new RadioButton(mContext);
			if (options != null && options.length > i) {
				rb.setText(options[i]);
			} else {
				rb.setText(values[i]);
			}
			rb.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			rb.setTextColor(Color.BLACK);

			if (question.getAnswer().equals(values[i])) {

				rb.setChecked(true);

				preset_filter = values[i];
			} else {
				rb.setChecked(false);
			}

			rb.setId(i);

			choices.addView(rb);

			choices.setTag(question);
			rb.setTag(values[i]);
			preset_filter = values[i];
			rb.setOnClickListener(radioClickListener);

		}
	}

	/**
	 * Checks whether the image path exists.
	 */
	private boolean validatePath(String path) {
		File imgDir = new File(path);
		return (imgDir.exists());
	}

	/**
	 * Loads the image through BitMapAsync into the bound page's ImageView, or into img_show when
	 * that page is not inflated; a path that does not exist is only logged.
	 */
	public void displaySavedImage(String path, int questionPos) {
		if (validatePath(path)) {

			try {

				View parentView = viewList.get(questionPos);

				if (parentView != null) {
					ImageView imageView = (ImageView) parentView
							.findViewById(R.id.imv_show);

					BitMapAsync task = new BitMapAsync(imageView, path);

					task.execute(0);
					imageView.setVisibility(View.VISIBLE);

				} else {
					BitMapAsync task = new BitMapAsync(img_show, path);

					task.execute(0);
					img_show.setVisibility(View.VISIBLE);
				}

			} catch (Exception ex) {
				Log.e(Keys.FENVATRO_LOG_TAG, "error " + ex.getMessage() + " for " + questionPos + " : " + path);
				ex.printStackTrace();
				Crashlytics.logException(ex);

			}
		} else {

			Log.d(Keys.FENVATRO_LOG_TAG,"invalid path " + path);
		}
	}

	/**
	 * Sets the fallback image view that displaySavedImage uses when the page is not in viewList.
	 */
	public void intializeImageView(View view) {
		img_show = (ImageView) view.findViewById(R.id.imv_show);
	}

	public boolean isEndOfForm() {
		return endOfForm;
	}

	public void setEndOfForm(boolean endOfForm) {
		this.endOfForm = endOfForm;
	}

	@Override
	public Parcelable saveState() {
		// Returning null means the pager keeps no adapter state across restores.
		return null;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Every keystroke on the shown page's field stores the answer, touches the attempt and
		// refilters lst through updateAttempt.
		View view = viewList.get(pos);
		if (view != null) {
			View v = view.findViewById(R.id.edit_answer);
			View fr = view.findViewById(R.id.ln_answer);
			if (v != null && fr != null) {
				if (v.getId() == R.id.edit_answer) {

					QuestionExtra q = getItem(pos);
					if (QuestionExtra.TYPE_STRING.equals(q.getType())
							|| QuestionExtra.TYPE_INTEGER.equals(q.getType())
							|| QuestionExtra.TYPE_DECIMAL.equals(q.getType())) {
						q.setAnswer(((EditText) v).getText().toString());
						updateAttempt(q);

					}
				}
			}

		}
        // isChanged is set even when no answer was written.
        isChanged = true;

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	private TextView tvNotification;

	/**
	 * Order matters: the answer is stored before the attempt is touched, and lst is refiltered
	 * before validate, so relevance and constraints are evaluated against the new answer;
	 * notifyDataSetChanged comes last so the pager sees the new list.
	 */
	public void updateAttempt(final QuestionExtra question) {
		if (question != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            long parentRecordId = sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, 0);
			dbAdapter.createAnswer(parentRecordId, question.getID(),
					question.getAnswer(), question.getFormID(), 0,
					question.getPreset_filter());

			if (attemptID > 0) {
				dbAdapter.updateAtempt(save.getUserName(), formID, attemptID,
						Calendar.getInstance().getTimeInMillis(), "fenvatro_no", 0,
						"fenvatro_yes", 0);
			}
			lst = filterList();
			if (question.getAnswer() != null
					&& question.getAnswer().length() > 0) {
				canSwipe(validate(question));
			} else {
				shouldSwipe(validate(question));
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Same refilter, validation and refresh as updateAttempt, without writing anything to the
	 * database.
	 */
	public void refresh(final QuestionExtra question) {
		if (question != null) {
			lst = filterList();
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, 0);
			if (question.getAnswer() != null
					&& question.getAnswer().length() > 0) {
				canSwipe(validate(question));
			} else {
				shouldSwipe(validate(question));
			}
			notifyDataSetChanged();
		}
	}


	/**
	 * Creates the attempt row when none exists (attemptID 0 or less), otherwise updates it,
	 * marking it "fenvatro_yes" or "fenvatro_no" by checkAttempt; the returned value is that same
	 * check.
	 */
	public boolean saveAttempt() {
		SkippedRequiredQuestionNumbers = new ArrayList<Integer>();

		long currentRecordID = sharedPreferences.getLong(
				Keys.CURRENT_RECORD_ID, 0);

		long completeTime = System.currentTimeMillis();

		boolean result = true;
		long startrecordtime = sharedPreferences.getLong(Keys.START_TIME, 0);
		long lastSubmitTime = 0;
		if (attemptID <= 0) {

			if (checkAttempt()) {
				attemptID = dbAdapter.createAttempt(save.getUserName(), formID,
						completeTime, 0, "fenvatro_yes", currentRecordID,
						System.currentTimeMillis(), startrecordtime);
				result = true;
			} else {
				attemptID = dbAdapter.createAttempt(save.getUserName(), formID,
						completeTime, 0, "fenvatro_no", currentRecordID,
						System.currentTimeMillis(), startrecordtime);
				result = false;
			}
		} else {
			if (checkAttempt()) {
				dbAdapter.updateAtempt(save.getUserName(), formID, attemptID,
						System.currentTimeMillis(), "fenvatro_no", 0,
						"fenvatro_yes", lastSubmitTime);
				result = true;
			} else {
				dbAdapter.updateAtempt(save.getUserName(), formID, attemptID,
						System.currentTimeMillis(), "fenvatro_no", 0,
						"fenvatro_no", lastSubmitTime);
				result = false;
			}
		}
		setAttemptID(attemptID);
		// Refills the skipped list emptied at the top of this method.
		GetSkipped();
		updateGPSStamp(attemptID);
		return result;
	}

	void updateGPSStamp(long attID)
	{
		// The stamp is written only once, when the attempt has none and both stored coordinates
		// are non-zero; it is kept as latitude#longitude, the reverse of the GPS answer format.
		Attempt thisAttempt = dbAdapter.getAttempt(attID);
		if (thisAttempt != null && thisAttempt.getGpsStamp()==null && locationUtil.getLatitude() !=0.0f
				&& locationUtil.getLongitude()!=0.0) {
			thisAttempt.setGpsStamp(locationUtil.getLatitude()+"#"+locationUtil.getLongitude());
			dbAdapter.updateGPSStamp(thisAttempt);
		}
	}



	/**
	 * True only when every question in lst passes validate; it stops at the first failure, so at
	 * most one failing question can send a message through msgSwipe.
	 */
	public boolean checkAttempt() {
		boolean result = true;

		for (QuestionExtra item : lst) {
			if (!validate(item)) {
				result = false;
				break;
			}
		}

		return result;
	}

	public void GetSkipped() {
		// execute returns before FilterList's onPostExecute runs, so the loop below checks the
		// current lst.
		jumpCheck();
		for (QuestionExtra item : lst) {
			if (!validate(item)) {
				// Level 0 is reported as question 1.
				SkippedRequiredQuestionNumbers.add(item.getLevel() + 1);
			}
		}
	}

	/**
	 * Information and subform questions always pass. With a constraint, a "false" result fails and
	 * sends the constraint message, and a "true" result still fails for a required question with
	 * no answer. Without a constraint, a required question fails when its relevance is "true" and
	 * it has no answer, or, with no relevance set, whenever it has no answer.
	 */
	public boolean validate(QuestionExtra question) {
		boolean result = true;
		// information and subform is skipped
		if (!Question.TYPE_INFORMATION.equals(question.getType())
				&& !Question.TYPE_SUBFORM.equals(question.getType())) {
			String questionConstraint = question.getConstraint();
			if (questionConstraint != null && questionConstraint.length() > 0) {
				String validateResult = questionLogicService.evaluateRelevance(questionConstraint);

				if ((Boolean.TRUE.toString().equals(validateResult))) {
					result = true;
				}
				if (Boolean.TRUE.toString().equals(validateResult)
						&& question.isRequired() && Answered(question)) {
					result = false;
					if (Answered(question)) {
						msgSwipe(mContext.getString(R.string.must_answer));
					}

				}
				if (Boolean.FALSE.toString().equals(validateResult)
						&& question.isRequired()) {
					result = false;
					msgSwipe(question.getConstraint_msg());
					if (Answered(question)) {
						msgSwipe(mContext.getString(R.string.must_answer));
					}
				}
				if (Boolean.FALSE.toString().equals(validateResult)
						&& !question.isRequired()) {
					result = false;
					msgSwipe(question.getConstraint_msg());
				}
			} else if (question.isRequired()) {
				if (question.getRelevent() != null
						&& question.getRelevent().length() > 0) {
					String validateResult = questionLogicService.evaluateRelevance(question.getRelevent());

					if (Boolean.TRUE.toString().equals(validateResult)
							&& !isAnswered(question)) {
						result = false;
					}

				} else if (Answered(question)) {
					result = false;
					msgSwipe(mContext.getString(R.string.must_answer));
				}
			}
		}

		return result;
	}

	private boolean isAnswered(QuestionExtra question) {
		return question.getAnswer() != null && question.getAnswer().length() >= 1;
	}

	/**
	 * True when the answer is null or empty, the opposite of isAnswered.
	 */
	private boolean Answered(QuestionExtra question) {
		return question.getAnswer() == null || question.getAnswer().length() < 1;
	}

	public void setNotificationTtext() {
		// tvNotification is only set once the end page has been bound.
		if (tvNotification != null) {
			tvNotification.setText(notification);
		}
	}

	public List<Integer> getSkippedRequiredQuestionNumbers() {
		return SkippedRequiredQuestionNumbers;
	}

	public String getNotification() {
		return notification;
	}

	public void setNotification(String msg) {
		notification = msg;
	}

	public long getAttemptID() {
		return attemptID;
	}

	public void setAttemptID(long attemptID) {
		this.attemptID = attemptID;
	}

	public void showInput(final EditText edt) {
		// Posting defers the focus request and the keyboard until the field has been laid out.
		edt.post(new Runnable() {
			@Override
			public void run() {
				edt.requestFocusFromTouch();
				imm.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	public void hideInput(EditText edt) {
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	/**
	 * shouldSwipe, canSwipe and msgSwipe have empty bodies in this class; validate, updateAttempt,
	 * refresh and UpdateRecord pass them validation results and messages.
	 */
	public void shouldSwipe(boolean status) {

	}

	public void canSwipe(boolean status) {

	}

	public void msgSwipe(String value) {

	}

	public ArrayList<QuestionExtra> getLst() {
		return lst;
	}

	public void setLst(ArrayList<QuestionExtra> lst) {
		this.lst = lst;
	}

	public int getBackJ() {
		return backJ;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
		// When the new page shows a visible edit field, the soft keyboard is opened for it.
		View view = viewList.get(pos);
		if (view != null) {
			View v = view.findViewById(R.id.edit_answer);
			View fr = view.findViewById(R.id.ln_answer);
			if (v != null && fr != null) {
				if (v.getVisibility() == View.VISIBLE
						&& fr.getVisibility() == View.VISIBLE) {
					showInput((EditText) v);
				}
			}
		}

	}

	/**
	 * positions lists levels separated by commas, such as "0,2,5"; a question is kept when its
	 * level is listed or is at least the SUBFORM_POS intent extra, whose default 0 keeps every
	 * question.
	 */
	private ArrayList<QuestionExtra> filterListPosition(String positions) {

		final ArrayList<QuestionExtra> lst = new ArrayList<QuestionExtra>();

		String[] splitted = positions.split(",");
		List<String> splitList = new ArrayList<String>();
		for (String split : splitted) {
			splitList.add(split);
		}
		for (QuestionExtra questionExtra : fullList) {
			if (splitList.contains(String.valueOf(questionExtra.getLevel()))) {
				lst.add(questionExtra);
			} else {
				if (questionExtra.getLevel() >= mContext.getIntent()
						.getIntExtra(Keys.SUBFORM_POS, 0)) {
					lst.add(questionExtra);
				}
			}
		}
        setLst(lst);
		this.lst = lst;
		// Clearing the saved string means the restore is applied once.
		statussave.setFilteredList("");
		return lst;

	}

	/**
	 * Keeps lst entries 0..pos as they are, then walks fullList past the current question's level.
	 * Questions found irrelevant are cleared; the first one whose relevance is empty or "true" is
	 * appended together with every question after it, unchecked. With pos 1 at level 1, a level-2
	 * question whose relevance is "false" and answer "x", and a relevant level 3: the result is
	 * levels 0, 1, 3, 4, 5 and the level-2 answer becomes "".
	 */
	private ArrayList<QuestionExtra> filterList() {
		final ArrayList<QuestionExtra> lst = new ArrayList<QuestionExtra>(
				fullList.size());

		// When lst is null or pos is past its end, level stays -1 and the walk starts at the first
		// question.
		int level = -1;
		if (this.lst != null && this.lst.size() > pos) {
			level = this.lst.get(pos).getLevel();

			for (int i = 0; i <= pos; i++) {
				QuestionExtra iterable_element = this.lst.get(i);
				lst.add(iterable_element);
			}

		}

		// The relevance tools are pointed at the list being built before any expression is
		// evaluated.
		relevant.setLst(lst);
		questionLogicService.setQuestionsList(lst);
		// check if there are answers that are no longer valid because of
		// relevance
		for (int i = 0; i < fullList.size(); i++) {
			QuestionExtra iterable_element = fullList.get(i);
			if (iterable_element.getLevel() > level) {
				String Questionrelevant = iterable_element.getRelevent();
				if (Questionrelevant == null
						|| Questionrelevant.length() <= 0
						|| questionLogicService.evaluateRelevance(Questionrelevant).equals(Boolean.TRUE.toString())) {
					lst.addAll(fullList.subList(i, fullList.size()));
					break;
				} else {
					// clear the stored answer if relevant is not true
					if (iterable_element.getAnswer() != null
							&& iterable_element.getAnswer().length() > 0) {
						Log.d(Keys.FENVATRO_LOG_TAG,"old answer " + iterable_element.getAnswer());
						iterable_element.setAnswer("");
						// The cleared answer is written to the database as well as in memory.
						clearSkippedQuestionValue(sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, 0), iterable_element, 0);
					}
				}
			}
		}
		return lst;
	}

	private void clearSkippedQuestionValue(long parentRecordId,
			QuestionExtra questionExtra, long parentAttempt) {
		// An empty answer is stored under the given record id, with parentAttempt passed as 0 by
		// filterList.
		dbAdapter.createAnswer(parentRecordId, questionExtra.getID(), "",
				questionExtra.getFormID(), parentAttempt,
				questionExtra.getPreset_filter());

	}

	public int getFullCount() {
		return fullList.size();
	}

	public ArrayList<QuestionExtra> getFullList() {
		return fullList;
	}

	public boolean getIsChanged() {
		return isChanged;
	}

	public void setIsChanged(boolean isChanged) {
		this.isChanged = isChanged;
	}

	public void jumpCheck() {

		if (filter != null) {
			// cancel(true) on a task not yet finished keeps its onPostExecute from running, so
			// only the latest filter applies its result.
			filter.cancel(true);
		}

		filter = new FilterList();
		filter.execute();

	}

	public void startUpdatingLocation() {
		if (fenvatroLocationService != null) {
			fenvatroLocationService.startUpdatingLocation();
		}
	}
}
