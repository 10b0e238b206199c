/*
 * Pager adapter that turns a subform's questions into swipeable pages, one per visible question
 * plus a final page with subform navigation. addDataToView binds each page's widgets according to
 * the question type. The per-type listeners write the user's input into the question and call
 * updateAttempt. updateAttempt stores the answer, rebuilds the visible list lst from fullList by
 * relevance in filterList, reports validity through the swipe hooks and rebinds the page after the
 * current one. The adapter shares the current page index pos, which callers set through setPos,
 * and viewList, the map of live page views, across all of these steps.
 */
package org.fenvatro.android.adapters;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.Objects.Question;
import org.fenvatro.android.Objects.QuestionExtra;
import org.fenvatro.android.R;
import org.fenvatro.android.asyncTask.GetSublistOptions;
import org.fenvatro.android.controls.LastStatusSaveControl;
import org.fenvatro.android.controls.ListViewDialogSubform;
import org.fenvatro.android.controls.LocationTool;
import org.fenvatro.android.controls.RelevantConvertTool;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.logic.QuestionLogic;
import org.fenvatro.android.multimedia.BitMapAsync;
import org.fenvatro.android.services.FenvatroLocationService;
import org.fenvatro.android.utils.ImageQuestionUtil;
import org.fenvatro.android.utils.LocationUtil;
import org.fenvatro.android.utils.MultiQuestionUtil;

/**
 * Serves as the pager adapter, the text watcher for answer fields and the click listener for
 * navigation buttons, so each field and button it wires calls back into this one instance.
 */
public class AnswerPageSubAdapter extends PagerAdapter implements
        Serializable, View.OnClickListener, TextWatcher {
    private static final long serialVersionUID = -6704054647489311131L;

    /**
     * Every question of the subform in form order; filterList draws the visible questions from it
     * and it is never reassigned.
     */
    private final ArrayList<QuestionExtra> fullList;
    /**
     * Questions currently shown, one per page; filterList replaces it whenever an answer changes.
     */
    private ArrayList<QuestionExtra> lst;
    private final LayoutInflater inflater;
    private final Activity mContext;
    private final DBAdapter dbAdapter;
    /**
     * Stays -1 until a value comes from the constructor, saveAttempt or setAttemptID; every stored
     * answer is keyed by it.
     */
    private long attemptID = -1;
    private final long formID;
    RadioGroup choices;
    private final SaveControl save;
    private final RelevantConvertTool relevant;
    private final QuestionLogic questionLogicService;
    /**
     * Index into lst of the page the user is on; onTextChanged, filterList and
     * notifyDataSetChanged all read it, so callers must keep it current through setPos.
     */
    private int pos = 0;
    private LastStatusSaveControl statussave;

    /**
     * Filter value that a cascading radio question uses to pick which of its options to show; it
     * is set while earlier radio questions are bound or clicked.
     */
    private String preset_filter;
    private FilterList filter;

    /**
     * Positions of radio pages in the order they were bound; a cascading radio looks up the entry
     * before its own to find the question whose filter it follows.
     */
    private ArrayList<Integer> radioPositions = new ArrayList<>();

    LocationUtil locationUtil;
    private final InputMethodManager imm;
    private SharedPreferences sharedPreferences;
    /**
     * Positions of dropdown pages as they were bound, handed to the dropdown dialog together with
     * currentPos, the most recently bound dropdown.
     */
    private ArrayList<Integer> dropPositions = new ArrayList<>();
    private int currentPos;
    LocationTool locationTool;
    /**
     * Set to true by any text, radio, checkbox, date or dropdown input; read and reset only
     * through getIsChanged and setIsChanged.
     */
    boolean isChanged;
    TextView tvLatitude;
    TextView tvLongitude;

    /**
     * Raised by instantiateItem so that the next getCount runs one deferred notifyDataSetChanged.
     */
    private boolean doNotifyDataSetChanged = false;

    public AnswerPageSubAdapter(Activity c, long pformID, long patteptID,
                                ArrayList<QuestionExtra> lstQuestion, boolean isReview) {
        super();
        // fullList and lst start as the same list object until the first filterList gives lst a
        // list of its own.
        fullList = lstQuestion;
        inflater = (LayoutInflater) c
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = c;
        dbAdapter = new DBAdapter(mContext);
        attemptID = patteptID;
        formID = pformID;
        save = new SaveControl(mContext);
        // Both expression tools start with the full list; filterList later gives them the list it
        // is building.
        relevant = new RelevantConvertTool(fullList);
        questionLogicService = new QuestionLogic(fullList);
        lst = lstQuestion;
        statussave = new LastStatusSaveControl(mContext);
        locationUtil = new LocationUtil(mContext);
        imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        fenvatroLocationService = new FenvatroLocationService(mContext);
    }

    public Context getContext() {
        return mContext;
    }

    public void initiateLocationScan(QuestionExtra q) {
        // The scan is for the shown page; the fields may hold a neighbouring page's views.
        tvLongitude = (TextView) viewList.get(pos).findViewById(R.id.tv_longitude);
        tvLatitude = (TextView) viewList.get(pos).findViewById(R.id.tv_latitude);
        // Prefers a live fix from the location service, then falls back to LocationUtil's values
        // when both coordinates are nonzero, and otherwise prompts for location settings and
        // clears the answer.
        Location gpsLocation = fenvatroLocationService.getLocation();
        if (gpsLocation != null) {

            tvLongitude.setText(String.valueOf(gpsLocation.getLongitude()));
            tvLatitude.setText(String.valueOf(gpsLocation.getLatitude()));
            // Answers are stored as longitude, then '#', then latitude; longitude 12.5 and
            // latitude -3.25 give "12.5#-3.25".
            q.setAnswer(gpsLocation.getLongitude() + "#" + gpsLocation.getLatitude());
            updateAttempt(q);
        } else if (locationUtil.getLatitude() != 0f && locationUtil.getLongitude() != 0) {
            tvLongitude.setText(String.valueOf(locationUtil.getLongitude()));
            tvLatitude.setText(String.valueOf(locationUtil.getLatitude()));
            q.setAnswer(locationUtil.getLongitude() + "#" + locationUtil.getLatitude());
            updateAttempt(q);
        } else {
            fenvatroLocationService.showSettingsAlert(mContext);
            tvLongitude.setText("");
            tvLatitude.setText("");
            q.setAnswer("");
            updateAttempt(q);
        }
    }


    @Override
    public int getCount() {
        // The flag is cleared before notifying, so a getCount call made during the notification
        // does not trigger another one.
        if (doNotifyDataSetChanged) {
            doNotifyDataSetChanged = false;
            notifyDataSetChanged();
        }
        // One page more than the visible questions: getItem returns null for the last index, and
        // that page shows the subform navigation.
        return lst != null ? lst.size() + 1 : fullList.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the page view itself as its key, so a plain identity check is
        // enough.
        return arg0 == ((View) arg1);
    }

    private final SparseArray<View> viewList = new SparseArray<View>();

    @Override
    public View instantiateItem(ViewGroup pager, int position) {
        // Asks for a deferred notifyDataSetChanged, which refills the page after the current one
        // once the new page is in place.
        doNotifyDataSetChanged = true;
        View v = inflater.inflate(R.layout.layout_question_answer, null);
        addDataToView(v, position);
        // The view is only registered after it is bound, so viewList.get for this position still
        // returns null while addDataToView runs.
        viewList.put(position, v);
        pager.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup pager, int position, Object view) {
        pager.removeView((View) view);
        // Keeping only live pages in viewList lets notifyDataSetChanged, onTextChanged and setPos
        // find views by position without touching destroyed ones.
        viewList.remove(position);
    }

    @Override
    public void notifyDataSetChanged() {
        // SparseArray keys are kept in ascending order, so this is the highest position among the
        // live pages.
        int key = viewList.keyAt(viewList.size() - 1);
        if (pos < key) {
            View view = viewList.get(key);
            // Rebinds the highest live page with the question that now follows the current one;
            // with pos 2 and live pages 1 to 3, page 3 is refilled with lst item 3 after a
            // refilter.
            int index = pos + 1;
            addDataToView(view, index);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * A position equal to lst.size() is the navigation page, so null here means 'not a question'.
     */
    public QuestionExtra getItem(int position) {
        return position < lst.size() ? lst.get(position) : null;
    }

    /**
     * Widgets of the navigation page, cached when that page is bound so ShowInformation can later
     * set their text.
     */
    private LinearLayout endlayout;
    private Button b1;
    private Button b2;
    private TextView tv_record_count, tv_mess;

    /**
     * Resets every answer widget's visibility and then shows only those needed by the question's
     * type; this matters because notifyDataSetChanged rebinds pages that are already in use.
     */
    private void addDataToView(View v, int position) {



        final QuestionExtra question = getItem(position);
        // Navigation page: answer and upload areas are hidden and the subform buttons are shown,
        // each using this adapter as its click listener.
        if (question == null) {

            v.findViewById(R.id.ln_answer).setVisibility(View.GONE);
            v.findViewById(R.id.ln_upload).setVisibility(View.GONE);
            v.findViewById(R.id.ln_subform).setVisibility(View.VISIBLE);
            v.findViewById(R.id.tv_info_main_next).setVisibility(View.VISIBLE);
            v.findViewById(R.id.ln_nav_buttons).setVisibility(View.VISIBLE);

            int[] myButtons = new int[]{R.id.btn_sub_review, R.id.btn_sub_add,
                    R.id.btn_sub_prev, R.id.btn_sub_next};
            for (int k : myButtons)
                v.findViewById(k).setOnClickListener(this);

            endlayout = (LinearLayout) v.findViewById(R.id.ln_subform);
            b1 = (Button) v.findViewById(R.id.btn_sub_add);
            b2 = (Button) v.findViewById(R.id.btn_sub_review);
            tv_record_count = (TextView) v.findViewById(R.id.tv_info_main_next);
            tv_mess = (TextView) v.findViewById(R.id.tv_subform_info);
        } else {

            v.findViewById(R.id.tv_info_main_next).setVisibility(View.GONE);
            v.findViewById(R.id.ln_nav_buttons).setVisibility(View.GONE);
            v.findViewById(R.id.ln_subform).setVisibility(View.GONE);
            v.findViewById(R.id.ln_dropdown).setVisibility(View.GONE);
            v.findViewById(R.id.ln_gps).setVisibility(View.GONE);
            v.findViewById(R.id.ln_multichoices).setVisibility(View.GONE);
            v.findViewById(R.id.edit_answer).setVisibility(View.GONE);
            v.findViewById(R.id.tv_answer).setVisibility(View.GONE);
            v.findViewById(R.id.rdgr).setVisibility(View.GONE);
            v.findViewById(R.id.datePicker).setVisibility(View.GONE);
            v.findViewById(R.id.ln_answer).setVisibility(View.VISIBLE);
            v.findViewById(R.id.ln_upload).setVisibility(View.GONE);

            String questionCalculate = question.getCalculate();
            // A calculated question gets its answer from its expression on each bind, which
            // overwrites any earlier value, and string, integer and decimal ones show it read-only
            // in tv_answer.
            if (questionCalculate != null && questionCalculate.length() > 0) {
                question.setAnswer(questionLogicService
                        .evaluateRelevance(questionCalculate));
            }

            TextView tvTitle = (TextView) v.findViewById(R.id.tv_question);
            tvTitle.setText(question.getLabel());
            if (Question.TYPE_INFORMATION.equals(question.getType())) {
                tvTitle.setTextColor(mContext.getResources().getColor(
                        R.color.text_record_action));

            } else if (Question.TYPE_STRING.equals(question.getType())) {
                EditText qinput;
                if (questionCalculate != null && questionCalculate.length() > 0) {
                    TextView tv = (TextView) v.findViewById(R.id.tv_answer);
                    tv.setText(question.getAnswer());
                    tv.setVisibility(View.VISIBLE);
                } else {
                    qinput = (EditText) v.findViewById(R.id.edit_answer);
                    qinput.setSingleLine(false);
                    qinput.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    qinput.setVisibility(View.VISIBLE);
                    // The watcher is detached while the stored answer is written back, or
                    // onTextChanged would fire and save the text into whichever question is at
                    // pos.
                    qinput.removeTextChangedListener(this);
                    qinput.setText("");
                    // Appending after clearing places the cursor at the end of the restored
                    // answer.
                    qinput.append(question.getAnswer());
                    qinput.addTextChangedListener(this);
                    // a page bound to a decimal question before keeps no length limit
                    qinput.setFilters(new InputFilter[0]);
                }

            } else if (Question.TYPE_INTEGER.equals(question.getType())) {
                EditText qinput;
                if (questionCalculate != null && questionCalculate.length() > 0) {
                    TextView tv = (TextView) v.findViewById(R.id.tv_answer);
                    tv.setText(question.getAnswer());
                    tv.setVisibility(View.VISIBLE);

                } else {
                    qinput = (EditText) v.findViewById(R.id.edit_answer);
                    qinput.setVisibility(View.VISIBLE);
                    qinput.removeTextChangedListener(this);
                    qinput.setText("");
                    qinput.append(question.getAnswer());
                    qinput.addTextChangedListener(this);
                    qinput.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    qinput.setFilters(new InputFilter[0]);
                }

            } else if (Question.TYPE_DECIMAL.equals(question.getType())) {
                EditText qinput;

                if (questionCalculate != null && questionCalculate.length() > 0) {
                    TextView tv = (TextView) v.findViewById(R.id.tv_answer);
                    tv.setText(question.getAnswer());
                    tv.setVisibility(View.VISIBLE);

                } else {
                    qinput = (EditText) v.findViewById(R.id.edit_answer);
                    qinput.setVisibility(View.VISIBLE);
                    qinput.removeTextChangedListener(this);
                    qinput.setText("");
                    qinput.append(question.getAnswer());
                    qinput.addTextChangedListener(this);
                    qinput.setInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    // Decimal entries are limited to ten characters.
                    qinput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                }
            } else if (Question.TYPE_DATE.equals(question.getType())) {
                DatePicker dpk = (DatePicker) v.findViewById(R.id.datePicker);
                dpk.setVisibility(View.VISIBLE);
                Calendar cal = Calendar.getInstance(Locale.getDefault());
                // The answer holds epoch milliseconds; if it is null, empty or not a number, the
                // picker opens on today and that time becomes the answer in memory only, since
                // nothing is stored here.
                try {
                    long longDate = Long.parseLong(question.getAnswer());
                    cal.setTimeInMillis(longDate);
                } catch (Exception e) {
                    question.setAnswer("" + cal.getTimeInMillis());
                }

                dpk.setTag(question);

                // Calendar months run from 0, as DatePicker expects, so the month needs no
                // adjustment.
                dpk.init(cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH)),
                        cal.get(Calendar.DAY_OF_MONTH), dateChangeLsn);

            } else if (Question.TYPE_RADIO.equals(question.getType())) {
                // A rebound page appends its position again; indexOf below finds the first
                // occurrence.
                radioPositions.add(position);
                choices = (RadioGroup) v.findViewById(R.id.rdgr);
                choices.removeAllViews();
                choices.setVisibility(View.VISIBLE);

                // Options (labels) and values are parallel arrays matched by index; when there are
                // fewer labels, the raw value is shown instead.
                String[] options = question.getOption().split("#!&#");
                String[] values = question.getValue().split("#!&#");

                // For a cascading question only options whose filter entry equals preset_filter
                // are shown; with filters a, a, b and preset "a", the first two options appear.
                if (question.isCascading() && question.getFilter() != null) {
                    radioFilters = question.getFilter().split(
                            "#!&#");

                    // get the previous question preset filter if exists
                    if (radioPositions != null && radioPositions.size() > 0) {
                        int currentRadio = radioPositions.indexOf(position);
                        // The first radio page has no earlier radio question, so it keeps whatever
                        // preset_filter already holds.
                        if (currentRadio != 0) {
                            int prevRadion = radioPositions.get(currentRadio - 1);
                            preset_filter = getItem(prevRadion).getPreset_filter();
                        }
                    }

                    // With no preset filter, a cascading question gets no buttons at all.
                    if (preset_filter != null && preset_filter.length() > 0) {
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
                                if (question.getAnswer().equals(values[i])) {
                                    rb.setChecked(true);
                                    // set the filter here
                                    statussave.setPreset_filter(values[i]);
                                } else {
                                    rb.setChecked(false);
                                }

                                // The button id is the index into the full option arrays rather
                                // than the index among the shown buttons.
                                rb.setId(i);
                                choices.addView(rb);
                                choices.setTag(question);
                                rb.setTag(values[i]);
                                rb.setOnClickListener(radioClickListener);
                            }
                        }
                    }
                } else {
                    populateRadioQuestion(options, values, question);
                }

            } else if (Question.TYPE_DROPDOWN.equals(question.getType())) {
                dropPositions.add(position);
                // Records this page as the latest dropdown for the dialog opened by spinerClick.
                currentPos=position;
                LinearLayout lnDrp = (LinearLayout) v.findViewById(R.id.ln_dropdown);
                lnDrp.setVisibility(View.VISIBLE);
                lnDrp.setTag(question);
                lnDrp.setOnClickListener(spinerClick);
                TextView tv = (TextView) lnDrp.findViewById(R.id.tv_title);

                // Dropdown lists are split on '#' alone, unlike radio and checkbox lists; the
                // title shows the label of the value equal to the answer and stays unchanged when
                // none matches.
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

                LinearLayout choicesLayout = (LinearLayout) v.findViewById(R.id.ln_multichoices);
                // Clearing first guarantees the layout holds only this question's checkboxes,
                // which cbClickListener relies on when it casts every child.
                choicesLayout.removeAllViews();
                choicesLayout.setVisibility(View.VISIBLE);

                String[] options = question.getOption().split(
                        "#!&#");
                String[] values = question.getValue().split(
                        "#!&#");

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

                    // Checked state comes from MultiQuestionUtil matching each value against the
                    // stored answer.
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

                LinearLayout lnGPS = (LinearLayout) v.findViewById(R.id.ln_gps);
                lnGPS.setVisibility(View.VISIBLE);

                tvLongitude = (TextView) v.findViewById(R.id.tv_longitude);
                tvLatitude = (TextView) v.findViewById(R.id.tv_latitude);
                Button btnScan = (Button) v.findViewById(R.id.btn_scan);
                lnGPS.setVisibility(View.VISIBLE);

                // A stored answer is split as longitude then latitude; an answer such as "5#" has
                // no second part, and the resulting index error is caught and logged like a parse
                // failure.
                if (question.getAnswer() != null && question.getAnswer().contains("#")) {
                    String[] abcStrings = question.getAnswer().split("#");
                    try {
                        float longi = Float.parseFloat(abcStrings[0]);
                        float lat = Float.parseFloat(abcStrings[1]);
                        tvLongitude.setText(String.valueOf(longi));
                        tvLatitude.setText(String.valueOf(lat));
                    } catch (Exception e) {
                        Log.d(Keys.FENVATRO_LOG_TAG,"error parsing coordinates " + e.getMessage() );
                    }

                } else {
                    // For an unanswered question the current location fills the answer only in
                    // memory; it is not stored until updateAttempt runs for this question.
                    Location location = fenvatroLocationService.getLocation();
                    if (location != null) {
                        tvLongitude.setText(String.valueOf(location.getLongitude()));
                        tvLatitude.setText(String.valueOf(location.getLatitude()));
                        question.setAnswer(location.getLongitude() + "#" + location.getLatitude());
                    } else if (locationUtil.getLatitude() != 0f && locationUtil.getLongitude() != 0) {
                        tvLongitude.setText(String.valueOf(locationUtil.getLongitude()));
                        tvLatitude.setText(String.valueOf(locationUtil.getLatitude()));
                        question.setAnswer(locationUtil.getLongitude() + "#" + locationUtil.getLatitude());
                    }
                }

                // The scan button carries its own coordinate views and question in the tag,
                // because the shared tvLatitude and tvLongitude fields may by then point at
                // another page.
                TwoViewHolder twoHolder =new TwoViewHolder();
                twoHolder.longi=tvLongitude;
                twoHolder.lati=tvLatitude;
                twoHolder.obj=question;
                btnScan.setTag(twoHolder);
                btnScan.setOnClickListener(this);

            } else if (Question.TYPE_IMAGE.equals(question.getType())) {
                tvTitle.setText(question.getLabel());
                LinearLayout lnimage = (LinearLayout) v.findViewById(R.id.ln_image);
                lnimage.setVisibility(View.VISIBLE);
                Button btn_image = (Button) v.findViewById(R.id.btn_photo);
                // img_show is left on the most recently bound image page; displaySavedImage falls
                // back to it when the page is not yet in viewList.
                img_show = (ImageView) v.findViewById(R.id.imv_show);
                btn_image.setOnClickListener(this);
                // A saved picture is shown only in review mode and only when the answer holds a
                // path.
                if (statussave.isReview() && question.getAnswer() != null
                        && question.getAnswer().length() > 0) {
                    displaySavedImage(question.getAnswer(), position);
                }

            } else if (Question.TYPE_SUBLIST.equals(question.getType())) {
                LinearLayout sublist = (LinearLayout) v
                        .findViewById(R.id.ln_subformlist);
                sublist.setVisibility(View.VISIBLE);

                ListView list_sublist_records = (ListView) v.findViewById(R.id.list_sublist_records);

                TextView textViewEmpty = (TextView) v.findViewById(R.id.empty);

                // Sublist records load in a background task that fills the list view, or the empty
                // view, once they arrive.
                GetSublistOptions task = new GetSublistOptions(mContext, question.getSublist_id(), list_sublist_records,
                        question.getAttemID(), question.getID(), formID,
                        question, textViewEmpty);
                task.execute();

            } else {
                tvTitle.setText(mContext.getString(R.string.error_que)
                        + question.getType()
                        + mContext.getString(R.string.unknown));
            }
            // Any type branch may have changed the title, so the label is set again last.
            tvTitle.setText(question.getLabel());
        }

    }

    public void displaySavedImage(String path, int position) {
        // Paths that fail ImageQuestionUtil.validatePath are ignored.
        if (ImageQuestionUtil.validatePath(path)) {
            try {
                // While a page is being bound it is not yet in viewList, so the else branch runs,
                // and img_show was just set to that page's image view.
                View parentView = viewList.get(position);
                if (parentView != null) {
                    ImageView imageView = (ImageView) parentView.findViewById(R.id.imv_show);
                    BitMapAsync task = new BitMapAsync(imageView, path);
                    task.execute(0);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    BitMapAsync task = new BitMapAsync(img_show, path);
                    task.execute(0);
                    img_show.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // Decoding errors are sent to the crash reporter and not rethrown, so the page
                // still shows without the picture.
                Crashlytics.logException(e);
            }
        }
    }

    private ImageView img_show;
    /**
     * Filter entries of the cascading radio question bound most recently, parallel to its options
     * and values.
     */
    private String[] radioFilters;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the answer field of the page at pos, not the field that fired, so pos must be the
        // page being typed on.
        View view = viewList.get(pos);
        if (view != null) {
            View v = view.findViewById(R.id.edit_answer);
            View fr = view.findViewById(R.id.ln_answer);
            if (v != null && fr != null) {
                QuestionExtra q = getItem(pos);
                // Only free-text question types take their answer from the field; each keystroke
                // then stores the answer and refilters the list through updateAttempt.
                if (q.getType().equals(QuestionExtra.TYPE_STRING)
                        || q.getType().equals(QuestionExtra.TYPE_INTEGER)
                        || q.getType().equals(QuestionExtra.TYPE_DECIMAL)) {
                    q.setAnswer(((EditText) v).getText().toString());

                    updateAttempt(q);
                }
            }
        }
        isChanged = true;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private final View.OnClickListener radioClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Acts only on a click that leaves the button checked.
            if (((RadioButton) v).isChecked()) {

                // The question is on the RadioGroup's tag and the option value on the button's
                // tag, both set when the page is bound.
                QuestionExtra q = (QuestionExtra) ((RadioGroup) v.getParent()).getTag();
                String option = v.getTag().toString();
                q.setAnswer(option);
                // The chosen value is saved as this question's filter, which the next cascading
                // radio reads when it is bound.
                statussave.setPreset_filter(option);
                q.setPreset_filter(option);
                updateAttempt(q);
                isChanged = true;

            }
        }
    };

    private final View.OnClickListener spinerClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            QuestionExtra q = (QuestionExtra) v.getTag();
            // The dialog gets the adapter, the question, the clicked layout and the dropdown
            // positions; choosing and saving the answer happens there.
            ListViewDialogSubform diag = new ListViewDialogSubform(AnswerPageSubAdapter.this, q, v, dropPositions, currentPos);
            diag.setTitle(R.string.choose_answer);
            diag.show();
            // Marks the form changed as soon as the dialog opens, even if nothing is then picked.
            isChanged = true;
        }
    };

    private final View.OnClickListener cbClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Rebuilds the whole answer from every box's state; checking values A and C gives
            // "A#!&#C#!&#", and checking none gives an empty answer.
            String answer = "";
            LinearLayout father = (LinearLayout) v.getParent();
            QuestionExtra q = (QuestionExtra) ((LinearLayout) v.getParent()).getTag();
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

    private final DatePicker.OnDateChangedListener dateChangeLsn = new DatePicker.OnDateChangedListener() {

        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

            QuestionExtra q = (QuestionExtra) view.getTag();
            // Starts from now and replaces only year, month and day, so the stored milliseconds
            // keep the current time of day.
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            q.setAnswer(String.valueOf(cal.getTimeInMillis()));
            updateAttempt(q);
            isChanged = true;

        }
    };

    /**
     * Stores the answer of the given question and refilters the question list
     *
     * @param question
     */
    public void updateAttempt(QuestionExtra question) {
        if (question != null) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The parent record id defaults to 0 here, but to -1 in the attempt update below when
            // the preference is missing.
            long parentRecordId = sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, 0);
            dbAdapter.createAnswer(attemptID, question.getID(),
                    question.getAnswer(), question.getFormID(), parentRecordId, question.getPreset_filter());
            // Refreshes the subform attempt's timestamp and flags on every answer change.
            dbAdapter.updateSubAtempt(save.getUserName(), formID, attemptID, sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, -1),
                    Calendar.getInstance().getTimeInMillis(), "fenvatro_yes", 0, "fenvatro_yes");

            // Refiltering after each answer can add or drop later questions and clears stored
            // answers of questions that are no longer relevant.
            lst = filterList();

            // check question validation
            if (question.getAnswer() != null && question.getAnswer().length() > 0) {
                // Answered questions report through canSwipe and empty ones through shouldSwipe;
                // validate may also call msgSwipe with the constraint message.
                boolean isValid = validate(question);
                canSwipe(isValid);
            } else
                shouldSwipe(validate(question));

            // Refills the page after the current one so it matches the new lst.
            notifyDataSetChanged();
        }
    }

    /**
     * Only one deferred refilter is pending at a time; cancelling the earlier task keeps its
     * onPostExecute from running.
     */
    public void jumpCheck() {
        if (filter != null)
            filter.cancel(true);
        filter = new FilterList();
        filter.execute();
    }

    /**
     * Creates a new subform attempt, marked by whether all questions validate
     *
     * @return true when every question is valid
     */
    public boolean saveAttempt() {
        // The subform attempt is always created; checkAttempt only decides whether it is flagged
        // "fenvatro_yes" or "fenvatro_no".
        long currentSubformRecordId = sharedPreferences.getLong(Keys.CURRENT_SUBFORM_RECORD_ID, 0);
        // Both record ids default to 0 when the preferences hold none.
        long currentParentRecordId = sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, 0);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean result;
        // checkAttempt can call msgSwipe for the first invalid question it meets.
        if (checkAttempt()) {
            attemptID = dbAdapter.createSubAttempt(save.getUserName(), formID,
                    Calendar.getInstance().getTimeInMillis(), 0, "fenvatro_yes",
                    currentSubformRecordId, currentParentRecordId);
            result = true;
        } else {
            attemptID = dbAdapter.createSubAttempt(save.getUserName(), formID,
					Calendar.getInstance().getTimeInMillis(), 0, "fenvatro_no",
					currentSubformRecordId, currentParentRecordId);
            result = false;
        }
        setAttemptID(attemptID);

        // commit writes the new attempt id synchronously, so other readers of SUBFORM_ATT see it
        // once this returns.
        editor.putLong(Keys.SUBFORM_ATT, attemptID);
        editor.commit();
        return result;
    }

    public boolean checkAttempt() {
        // Checks only the visible questions in lst and stops at the first invalid one.
        for (QuestionExtra item : lst) {
            if (!validate(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs filterList once the caller has returned, on the main thread, where the pager reads lst.
     */
    public class FilterList extends AsyncTask<String, Void, ArrayList<QuestionExtra>> {

        @Override
        protected ArrayList<QuestionExtra> doInBackground(String... arg0) {
            // No background work is done; the task only defers onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<QuestionExtra> result) {
            // Runs on the main thread, so lst changes where the pager reads it and the pager is
            // told straight away.
            lst = filterList();
            notifyDataSetChanged();
        }
    }

    /**
     * Builds the list of visible questions from the full question list,
     * keeping everything up to the current position
     */
    private ArrayList<QuestionExtra> filterList() {
        // Builds a new list so that the old one can still be read while the new prefix is copied.
        ArrayList<QuestionExtra> lst = new ArrayList<>(fullList.size());

        // Level of the current question; only questions of fullList with a higher level are
        // considered below, and -1 considers them all.
        int level = -1;
        // Keeps every visible question up to and including pos, so the pages the user has passed
        // do not change.
        if (this.lst != null && this.lst.size() > pos) {
            level = this.lst.get(pos).getLevel();
            for (int i = 0; i <= pos; i++) {
                QuestionExtra iterable_element = this.lst.get(i);
                lst.add(iterable_element);
            }
        }

        // store current question list
        relevant.setLst(lst);
        // Both expression tools get the list being built before relevance is evaluated.
        questionLogicService.setQuestionsList(lst);

        for (int i = 0; i < fullList.size(); i++) {
            QuestionExtra iterable_element = fullList.get(i);
            try {
                // The first later question whose relevance is empty or evaluates to "true" is kept
                // with everything after it in fullList; questions before it are skipped.
                if (iterable_element.getLevel() > level) {
                    String iterableQuestionRelevant = iterable_element.getRelevent();
                    if (iterableQuestionRelevant != null && iterableQuestionRelevant.length() > 0) {
                        String result = questionLogicService.evaluateRelevance(iterableQuestionRelevant);

                        if (result.equals("true")) {
                            // Questions after this one are not checked now; each later refilter,
                            // run from the new pos, checks them.
                            lst.addAll(fullList.subList(i, fullList.size()));
                            break;
                        } else if (iterable_element.getAnswer() != null && iterable_element.getAnswer().length() > 0) {
                            // A question skipped as not relevant loses its answer both in memory
                            // and in the database, so stale answers are not saved.
                            iterable_element.setAnswer("");
                            clearSkippedQuestionValue(getAttemptID(), iterable_element);
                        }
                    } else {
                        lst.addAll(fullList.subList(i, fullList.size()));
                        break;
                    }
                }
            }catch (Exception e){
                // A question whose evaluation throws is passed over as if not relevant, but its
                // answer is kept.
                continue;
            }
        }
        // The field is updated here as well as in the callers that assign the result.
        this.lst = lst;
        return lst;
    }

    private void clearSkippedQuestionValue(long attemptID, QuestionExtra questionExtra) {
        // Stores an empty answer for the question, using the same parent record default of 0 as
        // updateAttempt.
        dbAdapter.createAnswer(attemptID, questionExtra.getID(),
				"", questionExtra.getFormID(), sharedPreferences.getLong(Keys.CURRENT_RECORD_ID, 0),
                questionExtra.getPreset_filter());
    }

    @Override
    public Parcelable saveState() {
        // No adapter state is kept across pager state saves.
        return null;
    }

    public boolean validate(QuestionExtra question) {
        boolean ok = true;
        // Information and subform pages hold no answers and always pass.
        if (Question.TYPE_INFORMATION.equals(question.getType())
                || Question.TYPE_SUBFORM.equals(question.getType())) {
            return true;
        }
        String questionConstraint = question.getConstraint();

        if (questionConstraint != null && questionConstraint.length() > 0) {
            // With a constraint, a "true" result passes unless the question is required and empty,
            // and "false" fails whether required or not; any other result leaves the question
            // valid.
            String validateResult = questionLogicService.evaluateRelevance(questionConstraint);

            if ("true".equals(validateResult))
                ok = true;

            // Answered returns true when the answer is null or empty, so this fails a required,
            // unanswered question whose constraint holds.
            if ("true".equals(validateResult) && question.isRequired() && Answered(question)) {
                ok = false;
            }

            if ("false".equals(validateResult) && question.isRequired()) {
                ok = false;
                msgSwipe(question.getConstraint_msg());

            }
            if ("false".equals(validateResult) && !question.isRequired()) {
                ok = false;
                msgSwipe(question.getConstraint_msg());
            }

        } else if (question.isRequired()) {
            // A required question that is not relevant passes, since it is hidden; a relevant one
            // fails when empty.
            if (question.getRelevent() != null && question.getRelevent().length() > 0) {
                String validateResult = questionLogicService
                    .evaluateRelevance(question.getRelevent());
                if (!"true".equals(validateResult)) {
                    return ok;
                }
                if (question.getAnswer() == null || question.getAnswer().length() < 1)
                    return ok = false;
            }

            // Covers required questions without a relevance expression, as well as relevant ones
            // that are answered.
            if (!isAnswered(question)) {
                return ok = false;
            }

        }
        return ok;
    }

    /**
     * True for any non-empty answer, whitespace included.
     */
    private boolean isAnswered(QuestionExtra question) {
        return question.getAnswer() != null && question.getAnswer().length() >= 1;
    }

    /**
     * returns true when question has not been answered
     */
    private boolean Answered(QuestionExtra question) {
        return question.getAnswer() == null || question.getAnswer().length() < 1;

    }

    /**
     * Uses the navigation page's cached widgets, so the page must have been bound before this is
     * called.
     */
    public void ShowInformation(String Labelstr, int count) {
        b1.setText(mContext.getString(R.string.subform_add_pre) + " "
                + Labelstr + " " + mContext.getString(R.string.subform_add_post));
        b2.setText(mContext.getString(R.string.subform_review_pre) + " "
                + Labelstr + " " + mContext.getString(R.string.subform_review_post));
        tv_mess.setText(statussave.getSubform_label());
        // Shows the record count followed by the label; a count of 3 gives "3", a space, the label
        // and then the subform_nav text.
        tv_record_count.setText(count + " " + Labelstr + " " + mContext.getString(R.string.subform_nav));
    }

    public void setNotification(String msg) {

    }

    public long getAttemptID() {
        return attemptID;
    }

    public void setAttemptID(long attemptID) {
        this.attemptID = attemptID;
    }

    public void showInput(final EditText edt) {
        // Posting delays focus and keyboard until the field has been laid out.
        edt.post(new Runnable() {

            @Override
            public void run() {
                edt.requestFocusFromTouch();
                imm.showSoftInput(edt, 1);
            }
        });
    }

    public void hideInput(EditText edt) {
        // The argument is not used; the soft keyboard's state is toggled.
        imm.toggleSoftInput(1, 0);
    }

    /**
     * Callback interface for allowing forward navigation
     */
    public void shouldSwipe(boolean status) {
    }

    /**
     * Callback interface for allowing forward navigation
     */
    public void canSwipe(boolean status) {
    }

    /**
     * Like canSwipe and shouldSwipe, this hook has an empty body in this class; validate calls it
     * with the constraint message.
     */
    public void msgSwipe(String message) {
    }

    public ArrayList<QuestionExtra> getLst() {
        return lst;
    }

    /**
     * Replaces the visible list without refiltering or notifying the pager.
     */
    public void setLst(ArrayList<QuestionExtra> lst) {
        this.lst = lst;
    }

    public int getPos() {
        return pos;
    }

    /**
     * Also opens the keyboard when the newly current page is a text, integer or decimal answer
     * field.
     */
    public void setPos(int pos) {
        this.pos = pos;
        View view = viewList.get(pos);
        if (view != null) {
            View v = view.findViewById(R.id.edit_answer);
            View fr = view.findViewById(R.id.ln_answer);
            if (v != null && fr != null) {
                // Both the answer field and its layout must be visible; calculated and non-text
                // pages hide one of them.
                if (v.getVisibility() == View.VISIBLE
                        && fr.getVisibility() == View.VISIBLE) {
                    showInput((EditText) v);
                }
            }
        }
    }

    /**
     * Fills the choices group, which the caller must have set to this page's RadioGroup just
     * before.
     */
    private void populateRadioQuestion(String[] options, String[] values, QuestionExtra question) {
        for (int i = 0; i < values.length; i++) {
            RadioButton rb = new RadioButton(mContext);
            if (options != null && options.length > i) {
                rb.setText(options[i]);
            } else {
                rb.setText(values[i]);
            }
            rb.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            rb.setTextColor(Color.BLACK);
            // Calls equals on the answer, so the answer must not be null here.
            if (question.getAnswer().equals(values[i])) {
                rb.setChecked(true);
                // set the filter here
                preset_filter = values[i];
            } else {
                rb.setChecked(false);
            }
            // Button ids are indexes into the option arrays, matching the cascading branch.
            rb.setId(i);
            choices.addView(rb);
            choices.setTag(question);
            rb.setTag(values[i]);
            preset_filter = values[i];
            rb.setOnClickListener(radioClickListener);
        }
    }


    public int getFullCount() {
        return this.fullList.size();
    }

    public ArrayList<QuestionExtra> getFullList() {
        return fullList;
    }

    public boolean getIsChanged() {
        return this.isChanged;
    }

    public void setIsChanged(boolean isChanged) {
        this.isChanged = isChanged;
    }

    /**
     * Tag for a GPS scan button that keeps that page's coordinate views and question together.
     */
    public class TwoViewHolder

    {

        private Object obj;

        public TextView longi;
        public TextView lati;

    }

    /**
     * Created in the constructor; the start and stop methods below only pass the call on to it.
     */
    FenvatroLocationService fenvatroLocationService;

    public void stopUpdatingLocation() {
        if (fenvatroLocationService != null) fenvatroLocationService.stopUpdatingLocation();
    }

    public void startUpdatingLocation() {
        if (fenvatroLocationService != null) fenvatroLocationService.startUpdatingLocation();
    }

}
