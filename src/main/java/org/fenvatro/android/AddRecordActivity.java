/*
 * Shows the question list of one record of a form and lets the user open a question, leave, or
 * restore the record's earlier answers. The form and attempt come from the intent, or from
 * LastStatusSaveControl when its close-accidently flag says the last visit did not end
 * deliberately. onCreate and onRestart set that flag true at their end, and only exit() and
 * onItemClick clear it before navigating away. Questions come from the local database, or from the
 * server through GetQuestionsFromServer when none are stored. A delayed callback stamps the
 * attempt with the device location.
 */
package org.fenvatro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.Objects.Form;
import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.Objects.Question;
import org.fenvatro.android.Objects.QuestionExtra;
import org.fenvatro.android.Objects.QuestionExtraOldData;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.adapters.QuestionAdapter;
import org.fenvatro.android.asyncTask.SyncData;
import org.fenvatro.android.controls.InfixPostfixEvaluator;
import org.fenvatro.android.controls.LastStatusSaveControl;
import org.fenvatro.android.controls.RelevantConvertTool;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.services.FenvatroLocationService;
import org.fenvatro.android.utils.FenvatroError;
import org.fenvatro.android.utils.Statics;
import org.fenvatro.android.views.MessageBox;
import org.fenvatro.android.views.ShowToastNotification;
import org.fenvatro.android.webservices.FenvatroRequest;

public class AddRecordActivity extends Activity implements
        AdapterView.OnItemClickListener {
    /**
     * Request codes that come back to onRequestPermissionsResult; the location request uses
     * Keys.MY_PERMISSIONS_ACCESS_FINE_LOCATION instead.
     */
    public static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 11;
    public static final int MY_PERMISSIONS_CAMERA = 13;

    private ListView list_records;
    /**
     * Rows currently listed. GetLocalFormData reassigns this field, and so does
     * GetQuestionsFromServer.doInBackground off the UI thread; onPostExecute then reads it.
     */
    private ArrayList<QuestionExtra> questions;
    /**
     * Snapshot of the record's answers before editing, read back from shared preferences. It must
     * be non-null for the back dialog to appear, and Discard writes it back to the database.
     */
    ArrayList<QuestionExtraOldData> oldQuestionList;
    AlertDialog mDialog;

    private SaveControl app;

    private LastStatusSaveControl statusSave;
    private TextView tv_title_bar;
    private TextView tvNodata;
    private ImageView imvBack;
    private DBAdapter dbAdapter;

    private static ProgressBar progressBar;
    private FenvatroRequest mRequest;

    private QuestionAdapter adapter;
    /**
     * Holds -1 when there is no existing attempt. It is set from the saved attempt or from the
     * intent's adapterAttemptId extra, and Discard only acts when it is positive.
     */
    long adapterAttemptId = -1;

    Form form;
/**
 * Read from the intent; together with adapterAttemptId and oldQuestionList it decides whether
 * leaving asks about unsaved changes.
 */
boolean isDataChanged ;
    FenvatroLocationService fenvatroLocationService;
    /**
     * Attempt row of the current record, reloaded by every GetLocalFormData call. It is used for
     * the GPS stamp and the Discard restore, and it is passed on to the detail screen.
     */
    Attempt oldAttempt;
    GetQuestionsFromServer task;
    SyncData syncData;
    ShowToastNotification showToastNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        showToastNotification = new ShowToastNotification(getApplicationContext());
        fenvatroLocationService = new FenvatroLocationService(this);
        statusSave = new LastStatusSaveControl(this);
        statusSave.setScreen(LastStatusSaveControl.SCREEN_FORM_ADD_RECORD);
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The current record id is the intent's attempt id, or the current time in milliseconds
        // when that extra is absent (-1). commit writes synchronously, so later reads of these
        // preferences see both values.
        editor.putLong(Keys.CURRENT_RECORD_ID, getIntent().getLongExtra(Keys.ATTEMPT, -1) == -1 ? System.currentTimeMillis() : getIntent().getLongExtra(Keys.ATTEMPT, -1));
        editor.putLong(Keys.START_TIME, System.currentTimeMillis());
        editor.commit();

        HideKeyBoard();

        // If the flag is still true, the last visit ended without exit() or opening a question. In
        // that case the saved form, attempt and start time are kept rather than overwritten by
        // this intent.
        if (!statusSave.isCloseAccidently()) {
            statusSave.setFormID(getIntent().getLongExtra(Keys.FORM_ID, -1));
            statusSave.setFormTitle(getIntent().getStringExtra(Keys.FORM_TITLE));
            statusSave.setAttempt(getIntent().getLongExtra(Keys.ATTEMPT, -1));
            // ---------- set start time of record -------------
            statusSave.setStartTime(getIntent().getLongExtra(Keys.START_TIME, 0));
            statusSave.setReview(getIntent().getBooleanExtra(Keys.FROM_REVIEW, false));
            adapterAttemptId = statusSave.getAttempt();
            statusSave.setPreset_filter("");
        }

        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("adapterAttemptId")) {
                    adapterAttemptId = getIntent().getLongExtra("adapterAttemptId", 0);
                }
                // Only the key's presence is checked; the list itself is read from shared
                // preferences, and the flag is set so the restored state is kept.
                if (getIntent().getExtras().containsKey("oldQuestionList")) {
                    // Read the list persisted in shared preferences
                    oldQuestionList = getPersistedList();
                    statusSave.setCloseAccidently(true);
                }
                if (getIntent().getExtras().containsKey(Keys.isDataChanged)) {
                    isDataChanged = getIntent().getExtras().getBoolean(Keys.isDataChanged);

                }
            }
        }
        init();

        // Set after init so that any later close which skips exit() and onItemClick is treated as
        // accidental on the next start.
        statusSave.setCloseAccidently(true);
    }

    //Get a copy of list
    private ArrayList<QuestionExtraOldData> getPersistedList() {
        SharedPreferences appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        String json = appSharedPrefs.getString("oldQuestionList", "");
        return gson.fromJson(json, new TypeToken< ArrayList<QuestionExtraOldData>>(){}.getType());
    }

    /**
     * Hides the soft keyboard only when a view holds focus; any failure is printed and ignored.
     */
    private void HideKeyBoard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // check if a view has focus:
            if (getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Views, SaveControl, the request client and the database adapter must exist before
     * GetLocalFormData, which uses all of them. The form is loaded afterwards because only the
     * later GPS check needs it.
     */
    private void init() {
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        tv_title_bar = (TextView) findViewById(R.id.tv_title_bar);
        tv_title_bar.setSelected(true);
        tvNodata = (TextView) findViewById(R.id.tv_no_data);
        tv_title_bar.setText(statusSave.getFormTitle());
        tvNodata.setVisibility(View.GONE);
        imvBack = (ImageView) findViewById(R.id.imv_back);
        imvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // The save-or-discard dialog appears only for an existing attempt that has an
                    // answer snapshot and changed data; otherwise back leaves at once.
                    if (adapterAttemptId != -1 && oldQuestionList!=null && isDataChanged == true) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(AddRecordActivity.this);

                        alert.setTitle(getString(R.string.incomplete_record));
                        alert.setMessage(getString(R.string.save_record_que));

                        mDialog = alert.create();

                        alert.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {

                                    // Discard restores the old attempt row and rewrites each old
                                    // answer, keeping the record, before leaving.
                                    if (adapterAttemptId > 0) {
                                        // When oldAttempt is null, only the answers are rewritten;
                                        // each answer is written against the attempt id held in
                                        // statusSave.
                                        if(oldAttempt!=null) {

                                            dbAdapter.updateAtempt(oldAttempt.getUserID(), oldAttempt.getFormID(), oldAttempt.getID(), oldAttempt.getTime(), oldAttempt.getUpload(), oldAttempt.getPriority(),
                                                    oldAttempt.getIsCompleted_(), oldAttempt.getLastSubmitTime());
                                        }
                                        for (int i = 0; i < oldQuestionList.size(); i++) {
                                            QuestionExtraOldData question = oldQuestionList.get(i);
                                             dbAdapter.createAnswer( statusSave.getAttempt(), question.getID(), question.getAnswer(), question.getFormID(), 0, question.getPresetFilter());
                                            if (!question.getAnswer().equals("")) {
                                            }

                                        }
                                        exit();
                                    }


                            }
                        });

                        alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // Save leaves without touching the database, so the answers stay
                                // as they were edited.
                                exit();
                            }
                        });
                        alert.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDialog.dismiss();
                            }
                        });
                        // Built again after all three buttons are set; this instance is the one
                        // shown and the one that Cancel dismisses.
                        mDialog = alert.create();
                        mDialog.show();
                    }  else { exit(); }
                } catch (Exception e) {
                    // A failure while building the dialog or calling exit is reported to
                    // Crashlytics, and the screen stays open.
                    Crashlytics.logException(e);
                }


            }
        });
        Button btnSetting = (Button) findViewById(R.id.btn);
        btnSetting.setVisibility(View.GONE);

        app = new SaveControl(this);
        mRequest = new FenvatroRequest(this);
        dbAdapter = new DBAdapter(this);
        list_records = (ListView) findViewById(R.id.list_records);
        list_records.setScrollingCacheEnabled(false);
        list_records.setAnimationCacheEnabled(false);

        list_records.setOnItemClickListener(this);
        GetLocalFormData();
        statusSave.setFilteredList("");
        form = dbAdapter.getForm(statusSave.getFormID());
    }

    /**
     * Reloads the rows from the database and refreshes the adapter on any message it receives.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GetLocalFormData();
            adapter.notifyDataSetChanged();
        }

    };

    @Override
    protected void onStart() {
        // The Handler is created on the UI thread here, so the stamp check and its database write
        // run on the main thread one second after onStart.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getRecordGPSStamp();
            }
        }, 1 * 1000);
        super.onStart();
    }

    @Override
    protected void onStop() {

        if (fenvatroLocationService != null) {
            // Location updates stop whenever the screen is no longer visible.
            fenvatroLocationService.stopUpdatingLocation();
        }
        super.onStop();
    }

    /**
     * Example: latitude 12.5 and longitude -3.25 give "12.5#-3.25". The stamp is saved once per
     * attempt, and only while the stored attempt has none.
     */
    public void getRecordGPSStamp() {
        Location location = fenvatroLocationService.getLocation();

        if (location != null) {
            String gpsStamp = location.getLatitude() + "#" + location.getLongitude();
            Log.d("GPS Stamp", "new stamp " + gpsStamp);
            if (oldAttempt != null) {
                if (oldAttempt.getGpsStamp() == null) {
                    oldAttempt.setGpsStamp(gpsStamp);
                    dbAdapter.updateGPSStamp(oldAttempt);
                }
                Log.d("Saved Attempt", "new attempt " + oldAttempt.getGpsStamp());
            }

        }  else if (form != null && form.getGeoTag() .equalsIgnoreCase("fenvatro_on")) {
            // With no location and geotagging set to "fenvatro_on" for the form, both permissions
            // are requested if neither fine nor coarse is held. If a permission is held but no fix
            // exists, the location settings alert is shown.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // The request is handled in onRequestPermissionsResult, which retries the stamp once
            // granted.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION}, Keys.MY_PERMISSIONS_ACCESS_FINE_LOCATION);
                return;

        } else { fenvatroLocationService.showSettingsAlert(this); }
        }


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case Keys.MY_PERMISSIONS_ACCESS_FINE_LOCATION : {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Records the grant and retries the stamp. A denied or cancelled request
                    // leaves the attempt without a stamp.
                    statusSave.setLocation_granted(1);
                    getRecordGPSStamp();


                }
                return;
            }

            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                }
                return;
            }
            case MY_PERMISSIONS_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
            }

        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

        try {
            // Rows whose answer shows the skip text cannot be opened.
            if (adapter != null && adapter.getCount() >= 1) {
                TextView tvAn = (TextView) view.findViewById(R.id.tv_answer);
                if (!tvAn.getText().toString()
                        .equals(getString(R.string.skip))) {

                    // Clearing the flag marks this as deliberate navigation, so onRestart takes
                    // the form and attempt from the intent again.
                    statusSave.setCloseAccidently(false);

                    Intent i = new Intent(this, DetailQuestionActivity.class);
                    i.putExtra(Keys.FORM_ID, statusSave.getFormID());
                    i.putExtra(Keys.FORM_TITLE, statusSave.getFormTitle());
                    i.putExtra(Keys.ATTEMPT, statusSave.getAttempt());
                    i.putExtra(Keys.START_TIME, statusSave.getStartTime());
                    i.putExtra(Keys.POS, pos);
                    i.putExtra(Keys.FROM_REVIEW, statusSave.isReview());
                    if (oldQuestionList != null) i.putExtra("oldQuestionList", oldQuestionList);
                    i.putExtra("oldAttempt", oldAttempt);

                    startActivity(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onBackPressed() {
        statusSave.isCloseAccidently();

         // Back goes through the same handler as the back image, including the unsaved-changes
         // dialog.
         imvBack.performClick();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Repeats the onCreate setup with a fresh LastStatusSaveControl and rebuilds the list through
     * init, so answers changed on the detail screen show on return; super.onRestart runs last.
     */
    @Override
    protected void onRestart() {
      HideKeyBoard();
        statusSave = new LastStatusSaveControl(this);
        statusSave.setScreen(LastStatusSaveControl.SCREEN_FORM_ADD_RECORD);
    SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(Keys.CURRENT_RECORD_ID, getIntent().getLongExtra(Keys.ATTEMPT, -1) == -1 ? System.currentTimeMillis() : getIntent().getLongExtra(Keys.ATTEMPT, -1));
        editor.putLong(Keys.START_TIME, System.currentTimeMillis());
        editor.commit();
        if (!statusSave.isCloseAccidently()) {
            statusSave.setFormID(getIntent().getLongExtra(Keys.FORM_ID, -1));
            statusSave.setFormTitle(getIntent().getStringExtra(Keys.FORM_TITLE));
            statusSave.setAttempt(getIntent().getLongExtra(Keys.ATTEMPT, -1));
            // ---------- set start time of record -------------
            statusSave.setStartTime(getIntent().getLongExtra(Keys.START_TIME,0));
            statusSave.setReview(getIntent().getBooleanExtra(Keys.FROM_REVIEW,false));
            adapterAttemptId = statusSave.getAttempt();
            statusSave.setPreset_filter("");
        }

        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("adapterAttemptId")) {
                    adapterAttemptId = getIntent().getLongExtra("adapterAttemptId", 0);

                }
                if (getIntent().getExtras().containsKey("oldQuestionList")) {
                    // Read the list persisted in shared preferences
                    oldQuestionList = getPersistedList();
                    statusSave.setCloseAccidently(true);
                }
                if (getIntent().getExtras().containsKey(Keys.isDataChanged)) {
                    isDataChanged = getIntent().getExtras().getBoolean(Keys.isDataChanged);

                }
            }
        }
        init();

        statusSave.setCloseAccidently(true);
        super.onRestart();
    }

    /**
     * When the hide-skip setting is on, questions whose relevance evaluates false are dropped
     * before listing. With no local rows, a server fetch starts if a network is available;
     * otherwise the no-data label is shown.
     */
    public void GetLocalFormData() {
        tvNodata.setVisibility(View.GONE);

        questions = dbAdapter.getQuestionExtras(app.getUserName(),
                statusSave.getFormID(),statusSave.getAttempt());
        oldAttempt = dbAdapter.getAttempt(statusSave.getAttempt());
        if (questions != null && questions.size() > 0) {
            if (app.isHideSkip())
                questions = filterList(questions);
            adapter = new QuestionAdapter(this, questions);
            tvNodata.setVisibility(View.GONE);
            list_records.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else if (questions == null || questions.size() == 0) {
            if (Statics.isNetworkAvailable(this)) {
                task = new GetQuestionsFromServer();
                task.execute();
            } else {
                tvNodata.setVisibility(View.VISIBLE);
            }
        }
    }

    public class GetQuestionsFromServer extends
            AsyncTask<String, Void, FenvatroError> {

        @Override
        protected void onPreExecute() {

            // The indeterminate bar stays up for the whole fetch; onPostExecute hides it.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            tvNodata.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected FenvatroError doInBackground(String... params) {

            Long subId = (long) 0;
            // "fenvatro_yes" tells the request that questions for this form already exist locally.
            String status = "fenvatro_no";

            questions = dbAdapter.getQuestionExtras(app.getUserName(),
                    statusSave.getFormID(),statusSave.getAttempt());
            // subId ends as the subform id of the last subform question in list order; for
            // example, subform questions with ids 4 then 9 send 9. With no local questions, subId
            // stays 0 and status stays "fenvatro_no".
            if (questions.size() > 0) {
                status = "fenvatro_yes";
                for (Question qs : questions) {
                    if (qs.getType().equals(Question.TYPE_SUBFORM))
                        subId = qs.getSubform_id();
                }
            }

            // Sends the stored credentials, the form id, whether questions already exist locally,
            // and the subform id.
            FenvatroError responseCode = mRequest.formlistRequest(app.getUserName(), app.getPassword(), statusSave.getFormID(), status, subId);
            // Re-read after the request so that onPostExecute shows what the request stored.
            questions = dbAdapter.getQuestionExtras(app.getUserName(),
                    statusSave.getFormID(),statusSave.getAttempt());

            return responseCode;
        }

        @Override
        protected void onPostExecute(FenvatroError result) {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            // On failure an error box is shown, plus the failure label when nothing is stored
            // locally. On success the list is shown without the hide-skip filter, and the form is
            // marked downloaded.
            if (result != FenvatroError.MOBILE_RESPONSE_SUCCESS_CODE) {
                MessageBox messageBox = new MessageBox();
                messageBox.showMessage(AddRecordActivity.this, getApplicationContext().getString(R.string.form_error_title), getApplicationContext().getString(R.string.form_error_message));
                if (questions == null || questions.size() == 0) {
                    tvNodata.setText(getString(R.string.activity_record_failed));
                    tvNodata.setVisibility(View.VISIBLE);
                }
            } else if (questions != null && questions.size() > 0) {
                tvNodata.setVisibility(View.GONE);
                adapter = new QuestionAdapter(AddRecordActivity.this, questions);
                list_records.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                dbAdapter.updateDownloadedForm(statusSave.getFormID());

            } else {
                // A successful request that still leaves no questions shows the empty-record
                // label.
                tvNodata.setText(getString(R.string.activity_record));
                tvNodata.setVisibility(View.VISIBLE);
            }

            super.onPostExecute(result);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Rebuilds the list from the database after the state restore.
        GetLocalFormData();
    }

    /**
     * Clears the flag so the next start reads the intent, then brings MainActivity forward with
     * CLEAR_TOP. If MainActivity sits below this activity in the task, that flag also finishes
     * this activity.
     */
    private void exit() {
        statusSave.setCloseAccidently(false);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Keeps questions in their original order. A question with no relevance expression is always
     * kept; any other is kept only when its evaluated expression prints "true". The converter
     * holds the output list, which at each step contains only the questions kept so far.
     */
    private ArrayList<QuestionExtra> filterList(
            ArrayList<QuestionExtra> fullList) {
        ArrayList<QuestionExtra> lst = new ArrayList<QuestionExtra>(
                fullList.size());
        RelevantConvertTool relevant = new RelevantConvertTool(lst);
        InfixPostfixEvaluator infix = new InfixPostfixEvaluator();
        relevant.setLst(lst);
        for (QuestionExtra iterable_element : fullList) {
            if (iterable_element.getRelevent() != null
                    && iterable_element.getRelevent().length() > 0) {
                String resultOK = infix.evalInfix(
                        relevant.questionToInfix(iterable_element.getRelevent()))
                        .toString();
                if ("true".equals(resultOK))
                    lst.add(iterable_element);
            } else
                lst.add(iterable_element);
        }
        return lst;
    }

    @Override
    protected void onResume() {
        super.onResume();
        HideKeyBoard();
        app.reload();
        // With no user id (-1), the screen closes and the login screen opens.
        if (app.getUserID() == -1) {
            finish();
            Intent intent = new Intent(this,LoginActivity.class);
            startActivity(intent);
        }

        // When the update-now choice is pending, the questions are fetched again. The AsyncTask is
        // started through runOnUiThread, and the flag is cleared right away so that later resumes
        // do not fetch again.
        if (Statics.isUpdateRequired && Statics.isUpdateNowSelected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            task = new GetQuestionsFromServer();
                            task.execute();
                        }
                    });

                }
            }).start();
            Statics.isUpdateNowSelected = false;
        }
    }

}
