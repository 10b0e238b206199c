/*
 * Runs the main form-list screen. It shows either all forms or favourite forms in one fragment
 * slot, keeps that list in step with the local database and the server, and starts per-form
 * upload, export and record entry. onCreate builds the helpers. Each onResume restarts the upload
 * manager, registers a local broadcast receiver for DownloadFormData and starts that service.
 * onPause, onStop and onDestroy shut these down again. Form data moves from DBAdapter through the
 * background GetLocalData task: when forms exist it refreshes the active tab, otherwise getData
 * fetches from the server once. The shared btn_current field decides which tab every refresh uses.
 */
package org.fenvatro.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.Objects.Form;
import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.asyncTask.GetFormData;
import org.fenvatro.android.asyncTask.UpdateLoader;
import org.fenvatro.android.asyncTask.UpdateSurvey;
import org.fenvatro.android.controls.Export;
import org.fenvatro.android.controls.LastStatusSaveControl;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.fragments.AllFormFragment;
import org.fenvatro.android.fragments.FavoriteFormFragment;
import org.fenvatro.android.services.DownloadFormData;
import org.fenvatro.android.services.ReadIbisRecord;
import org.fenvatro.android.services.RecieveIbisRecord;
import org.fenvatro.android.services.UploadManager;
import org.fenvatro.android.succint.ExportSuccinctTask;
import org.fenvatro.android.succint.ReceiveSuccinctDataTXNotification;
import org.fenvatro.android.succint.SuccinctDataNewFormNotification;
import org.fenvatro.android.utils.ActionError;
import org.fenvatro.android.utils.ActionSuccess;
import org.fenvatro.android.utils.MySharedPreferences;
import org.fenvatro.android.utils.Preference;
import org.fenvatro.android.utils.Statics;
import org.fenvatro.android.utils.animations.ActivitySwitcher;
import org.fenvatro.android.webservices.ConSetup;
import org.fenvatro.android.webservices.FenvatroRequest;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

    UpdateLoader updateLoader;
    /**
     * Created plainly in onCreate, then replaced on every onResume by initReciever with a subclass
     * whose onReloadForm refreshes the list; the pause, restart, stop and destroy paths each shut
     * down whichever instance is current.
     */
    private UploadManager autoUpload;
    private SaveControl app;
    private DBAdapter mDB;
    private LastStatusSaveControl statusSave;
    /**
     * Language read in init; onResume compares it with the stored language and recreates the
     * screen when they differ.
     */
    private int lastLang;
    private ImageView imvBack;
    /**
     * Set to null right after unregistering, so a later lifecycle step that checks it skips a
     * second unregister.
     */
    DownloadFormReceiver downloadReciever;
    private Toast toast;
    private ExportData exportTask;
    private UploadData uploadTask;
    private Button btn_all_form;
    public Button btn_fav_form;
    /**
     * Tab in use for every reload; null is treated as the all-forms tab wherever it is checked,
     * because only the favourites button is tested for.
     */
    public Button btn_current;
    MySharedPreferences preferences;
    private FenvatroRequest mRequest;
    private GetFormData getFormDataTask;
    /**
     * Progress dialog used by UploadData and dismissed in onDestroy so it does not outlive the
     * window.
     */
    private ProgressDialog pd;
    private UpdateSurvey updateSurvey;
    /**
     * True until getData has launched the first server fetch; its current value is also handed to
     * GetFormData and UpdateSurvey.
     */
    private boolean isCreate = true;

    public static void showToast(Context ctx, String txt) {
        Toast.makeText(ctx, txt, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // onResume swaps in a fresh receiver before registering, so this instance is never the one
        // registered.
        downloadReciever = new DownloadFormReceiver();
        autoUpload = new UploadManager(this);
        init();
        // Static hooks give the notification and Ibis record handlers a reference to this activity
        // so they can call back into it.
        ReceiveSuccinctDataTXNotification.setMainActivity(this);
        SuccinctDataNewFormNotification.setMainActivity(this);
        RecieveIbisRecord.setMainActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Uploads stop whenever the screen leaves the foreground; onResume builds a new
            // manager rather than restarting this one.
            if (autoUpload != null) {
                autoUpload.shutDown();
                autoUpload.stopUpload();
            }

            if (downloadReciever != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReciever);
                downloadReciever = null;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }


    /**
     * Coming back from stopped. Uploads are stopped again, then a new receiver is registered and
     * the download and Ibis read services are started. onResume follows and registers its own
     * receiver in this one's place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            if (autoUpload != null) {
                autoUpload.shutDown();
                autoUpload.stopUpload();
            }
            downloadReciever = new DownloadFormReceiver();
            registerReciever();
            startAutoDownload();
            startReadfileTask("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens only for ACTION_DOWNLOAD_FORM in the default category, on the app-local broadcast
     * bus; a null receiver is skipped, so callers must assign downloadReciever first.
     */
    private void registerReciever() {
        try {
            IntentFilter statusIntentFilter = new IntentFilter(
                    DownloadFormData.ACTION_DOWNLOAD_FORM);
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntentFilter.addAction(DownloadFormData.ACTION_DOWNLOAD_FORM);
            if (downloadReciever != null) {
                LocalBroadcastManager.getInstance(this)
                        .registerReceiver(downloadReciever, statusIntentFilter);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Starts DownloadFormData; while registered, DownloadFormReceiver hears its
     * ACTION_DOWNLOAD_FORM broadcasts and reloads the list from them.
     */
    private void startAutoDownload() {
        try {
            Intent service = new Intent(this,
                    DownloadFormData.class);
            this.startService(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts ReadIbisRecord with the given path in the "question" extra.
     */
    public void startReadfileTask(String filedir) {

        try {
            Intent readfileTask = new Intent(this,
                    ReadIbisRecord.class);
            readfileTask.putExtra("question", filedir);
            this.startService(readfileTask);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Wires the tabs and helpers, picks the favourites tab when the user has any favourites,
     * and reopens the screen that was open if the app closed unexpectedly.
     */
    private void init() {
        lastLang = Preference.getlang(this);
        imvBack = (ImageView) findViewById(R.id.imv_back);
        btn_all_form = (Button) findViewById(R.id.btn_all_form);
        btn_fav_form = (Button) findViewById(R.id.btn_favorite_form);
        btn_all_form.setOnClickListener(this);
        btn_fav_form.setOnClickListener(this);
        imvBack.setVisibility(View.GONE);
        app = new SaveControl(this);
        statusSave = new LastStatusSaveControl(this);
        mRequest = new FenvatroRequest(this);
        mDB = new DBAdapter(this);
        preferences = new MySharedPreferences(this);


        // The favourites count picks the starting tab; with no favourites btn_current stays null,
        // so the all-forms tab applies.
        if (mDB.getFavoritesCount(app.getUserName()) > 0) {
            btn_current = btn_fav_form;
            setTabButton();
        }
        // The add-record and review screens reopen with request code 2, and onActivityResult
        // reloads the local forms when they return.
        if (statusSave.isCloseAccidently()) {
            if (statusSave.getScreen() == LastStatusSaveControl.SCREEN_FORM_ADD_RECORD) {
                startActivityForResult(new Intent(this, AddRecordActivity.class), 2);
            } else if (statusSave.getScreen() == LastStatusSaveControl.SCREEN_FORM_REVIEW) {
                startActivityForResult(new Intent(this, ReviewActivity.class), 2);
            } else if (statusSave.getScreen() == LastStatusSaveControl.SCREEN_QUESTION_DETAIL) {
                startActivity(new Intent(this, DetailQuestionActivity.class));
            }
        }

        // The user name serves both as the Crashlytics identifier and as the email field.
        Crashlytics.setUserIdentifier(app.getUserName());
        Crashlytics.setUserEmail(app.getUserName());

    }

    /**
     * Called from each onResume, so every return to the screen gets a new upload manager wired to
     * reload the list.
     */
    public void initReciever() {
        try {
            autoUpload = new UploadManager(this) {

                @Override
                public void onReloadForm() {

                    // The local list refreshes first; a server fetch follows only when the form
                    // list is flagged stale, and a GetFormData that is still running is left alone
                    // instead of being restarted.
                    GetLocalData();

                    if (preferences
                            .getIsFormListUpdateRequired()) {

                        if (getFormDataTask != null) {
                            if (getFormDataTask.isRunning()) {
                                return;
                            } else {
                                getFormDataTask.cancel(true);
                            }

                        }
                        getFormDataTask = new GetFormData(MainActivity.this, isCreate);
                        getFormDataTask.execute();
                    }
                }
            };
            autoUpload.upload();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    /**
     * From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the thread pool is used
     * to keep this database read from waiting behind upload, export or fetch tasks.
     */
    public void GetLocalData() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetLocalData(app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            new GetLocalData(app).execute((Void[]) null);
        }
    }

    /**
     * Fallback when the database has no forms. The first call starts a server fetch and clears
     * isCreate; later calls only show the active tab. Example: the first empty result runs
     * GetFormData, and a second empty result calls openAllForms or openFavoriteForms.
     */
    private void getData() {
        if (isCreate) {
            if (getFormDataTask != null) {
                if (getFormDataTask.isRunning()) {
                    return;
                } else {
                    getFormDataTask.cancel(true);
                }

            }
            getFormDataTask = new GetFormData(this, isCreate);
            getFormDataTask.execute();
            isCreate = false;
        } else if (btn_current != null && btn_current.equals(btn_fav_form)) {

            openFavoriteForms();
        } else {
            openAllForms();
        }
    }


    /**
     * commitAllowingStateLoss lets the swap happen even after instance state was saved, as when a
     * background task finishes while the screen is stopping; nothing is swapped once the activity
     * is finishing.
     */
    public void setNewPage(Fragment fragment) {
        if (!isFinishing()) {
            try {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment, fragment).commitAllowingStateLoss();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

    }

    /**
     * Settings opens with request code 1 once the exit animation ends, and onActivityResult
     * answers that code with the entry animation.
     */
    public void onSettings(View v) {
        ActivitySwitcher.animationOut1(findViewById(R.id.container),
                getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
                    @Override
                    public void onAnimationFinished() {
                        Intent i = new Intent(MainActivity.this, SettingActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        i.putExtra("FROM_MAIN", true);
                        startActivityForResult(i, 1);
                    }
                });

    }

    /**
     * Each tab click reloads its fragment, recolours both buttons and records the tab in
     * btn_current, which later reloads follow.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_all_form) {
            openAllForms();
            btn_all_form.setTextColor(getResources().getColor(R.color.tab_action));
            btn_fav_form.setTextColor(getResources().getColor(R.color.tab_normal));
            btn_current = btn_all_form;
        } else if (v.getId() == R.id.btn_favorite_form) {
            openFavoriteForms();
            btn_all_form.setTextColor(getResources().getColor(R.color.tab_normal));
            btn_fav_form.setTextColor(getResources().getColor(R.color.tab_action));
            btn_current = btn_fav_form;
        }
    }

    /**
     * Colours the tabs from btn_current: anything other than the all-forms button, null included,
     * highlights favourites.
     */
    private void setTabButton() {

        if (btn_current == btn_all_form) {
            btn_all_form.setTextColor(getResources().getColor(R.color.tab_action));
            btn_fav_form.setTextColor(getResources().getColor(R.color.tab_normal));
        } else {
            btn_all_form.setTextColor(getResources().getColor(R.color.tab_normal));
            btn_fav_form.setTextColor(getResources().getColor(R.color.tab_action));
        }
    }

    /**
     * Reuses the fragment already in the slot and asks it to reload, otherwise swaps in a new one;
     * each call also starts the download service.
     */
    public AllFormFragment openAllForms() {
        startAutoDownload();
        AllFormFragment fragment;
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (currentFragment instanceof AllFormFragment) {
            fragment = (AllFormFragment) currentFragment;
            fragment.getData();
        } else {
            fragment = new AllFormFragment();
            if (fragment != null) {
                setNewPage(fragment);
            }
        }
        return fragment;
    }

    /**
     * Same reuse-or-replace rule as openAllForms, but no download service is started.
     */
    public FavoriteFormFragment openFavoriteForms() {
        FavoriteFormFragment fragment;
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (currentFragment instanceof FavoriteFormFragment) {
            fragment = (FavoriteFormFragment) currentFragment;
            fragment.getData();
        } else {
            fragment = new FavoriteFormFragment();
            if (fragment != null) {
                setNewPage(fragment);
            }
        }
        return fragment;
    }

    @Override
    protected void onStart() {
        // Cleared before super.onStart each time the screen becomes visible.
        Statics.isLaterSelected = false;

        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Also cancels the server form fetch, which onPause leaves running.
            if (getFormDataTask != null)
                getFormDataTask.cancel(true);
            if (autoUpload != null) {
                autoUpload.shutDown();
                autoUpload.stopUpload();
            }
            if (downloadReciever != null) {
                LocalBroadcastManager.getInstance(this)
                        .unregisterReceiver(downloadReciever);
                downloadReciever = null;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        try {
            AllFormFragment fragment = new AllFormFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commit();

        } catch (Exception e) {
        }
        // Repeats the stop steps, so anything onStop did not reach is still cancelled and
        // unregistered here.
        try {
            if (getFormDataTask != null)
                getFormDataTask.cancel(true);
            if (autoUpload != null) {

                autoUpload.stopUpload();
                autoUpload.shutDown();
            }
            if (downloadReciever != null) {
                LocalBroadcastManager.getInstance(this)
                        .unregisterReceiver(downloadReciever);
                downloadReciever = null;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the settings screen; any other code, including the code 2 screens from init,
        // reloads forms from the database.
        if (requestCode == 1) {
            ActivitySwitcher.animationIn(findViewById(R.id.container), getWindowManager());
        } else {
            GetLocalData();
        }
    }

    /**
     * A previous export is cancelled before a new one is started.
     */
    public void export(Form form) {
        if (exportTask != null) {
            exportTask.cancel(true);
        }

        exportTask = new ExportData(form);
        exportTask.execute();
    }

    /**
     * Returns true only when write access is already granted; otherwise it asks for it and returns
     * false at once.
     */
    private boolean requestWritePermission() {
        Log.d("TAG", "requestWritePermission() called with: ");
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    Keys.MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);

            // MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE is an
            // app-defined int constant. The callback method gets the
            // result of the request.
            return false;
        } else {
            return true;
        }
    }

    /**
     * The task is keyed by the form's ID and user ID; if it fails to start, the error is logged to
     * Crashlytics.
     */
    public void exportToSuccinct(Form form) {
        ExportSuccinctTask exportSuccinctTask = new ExportSuccinctTask(form.getID(), form.getUserID(), this);
        try {
            exportSuccinctTask.execute();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Checks for stored attempts and a network before starting; UploadData then reads the attempts
     * again itself.
     */
    public void upload(Form form) {
        ArrayList<Attempt> lstAttempt = mDB.getAttempts(form.getUserID(),
                form.getID(), true);

        if (lstAttempt == null || lstAttempt.size() <= 0) {

            Toast.makeText(this, R.string.no_records,
                    Toast.LENGTH_SHORT).show();
        } else if (Statics.isNetworkAvailable(this)) {
            if (uploadTask != null) {
                uploadTask.cancel(true);
            }

            uploadTask = new UploadData(form);
            uploadTask.execute();
        } else {
            Toast.makeText(this,
                    getString(R.string.need_internet_for_load),
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Passes the form's ID and title as extras, under the keys from Keys.
     */
    public void addRecord(Form form) {
        Intent i = new Intent(getApplicationContext(),
                AddRecordActivity.class);
        i.putExtra(Keys.FORM_ID, form.getID());
        i.putExtra(Keys.FORM_TITLE, form.getTitle());
        startActivity(i);
    }

    /**
     * Resume path. Starts the receiver, auto-upload and download again, restarts the activity if
     * the language changed, goes to login if no user is stored, and refreshes forms from the
     * server when the list is marked stale.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // SaveControl is reloaded before its user ID, name and password are read below.
        app.reload();
        // onRestart may have registered one already: it gives way to this one
        if (downloadReciever != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReciever);
        }
        downloadReciever = new DownloadFormReceiver();
        initReciever();

        try {

            registerReciever();
            startAutoDownload();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // A changed language recreates the screen by starting a new instance and finishing this
        // one.
        if (lastLang != Preference.getlang(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();

        }
        // A user ID of -1 means no one is logged in, so this screen closes and login opens.
        if (app.getUserID() == -1) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            GetLocalData();
        }

        // When the list is stale and the network is up, the server's list goes to UpdateLoader,
        // and errors are ignored; UpdateSurvey runs whether or not there is a network.
        if (preferences
                .getIsFormListUpdateRequired()) {
            if (Statics.isNetworkAvailable(this)) {

                ConSetup.getFormsList(app.getUserName()
                        , app.getPassword(), new ActionSuccess() {

                                    @Override
                                    public void action(String response) {
                                        try {
                                            // UpdateLoader is skipped while a GetFormData is still
                                            // running.
                                            if (getFormDataTask != null) {
                                                if (getFormDataTask.isRunning()) {
                                                    return;
                                                } else {
                                                    getFormDataTask.cancel(true);
                                                }
                                            }
                                            updateLoader = new UpdateLoader(response, app.getUserName(), MainActivity.this);
                                            updateLoader.execute();
                                        } catch (Exception e) {
                                            Crashlytics.logException(e);
                                        }
                                    }
                                },
                        new ActionError() {

                            @Override
                            public void action() {

                            }
                        });
            }

            // Returning here while a survey update runs also skips the flag resets and the screen
            // record below.
            if (updateSurvey != null) {
                if (updateSurvey.isRunning()) {
                    return;
                } else {
                    updateSurvey.cancel(true);
                }
            }
            updateSurvey = new UpdateSurvey(this, isCreate);
            updateSurvey.execute();
        }

        Statics.isUpdateNowSelected = false;
        DetailQuestionActivity.isGoingToFormList = false;
        // Records the main list as the current screen in LastStatusSaveControl.
        new LastStatusSaveControl(this).setScreen(LastStatusSaveControl.SCREEN_FORM_MAIN);
        if (preferences.getIsFormListUpdateRequired()) {
            GetLocalData();
        }


    }

    private void dismissProgressDialog() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * On first use toast is null, so the call throws and the catch builds a new toast; later calls
     * replace the existing toast's text, so repeated messages do not queue up.
     */
    public void showAToast(String st) {

        try {
            toast.getView().isShown();
            toast.setText(st);

        } catch (Exception e) {

            toast = Toast.makeText(this, st, Toast.LENGTH_LONG);
        }

        toast.show();
    }

    /**
     * Plain OK dialog with an empty title; ExportData shows its result through it.
     */
    private void showDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });

        builder.setMessage(message).setTitle("");

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * If the user did not choose to be remembered, leaving by back unregisters this device from
     * server push messages using the stored credentials.
     */
    @Override
    public void onBackPressed() {
        if (!app.isRemember()) {
            try {
                new FenvatroRequest(this).unRegisterDeviceServerGCM(this, app.getUserName(), app.getPassword());
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        super.onBackPressed();
    }

    public class DownloadFormReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast without MESSAGE defaults to complete, so it reloads the local forms as
            // well.
            int update = intent.getIntExtra(DownloadFormData.MESSAGE, DownloadFormData.STATE_ACTION_COMPLETE);


            switch (update) {
                case DownloadFormData.STATE_ACTION_COMPLETE:
                    // reload the form data
                    GetLocalData();
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Uploads each attempt still marked "fenvatro_no". A server reply of "600" counts as success: the
     * attempt is marked "fenvatro_yes" and its time is stored as the last submit time.
     */
    public class UploadData extends AsyncTask<Void, String, String> {

        private final Form form;

        public UploadData(Form form) {
            this.form = form;
        }

        @Override
        protected void onPreExecute() {

            // A dialog already showing from an earlier upload is reused instead of stacking a
            // second one.
            if (pd == null || !pd.isShowing()) {

                pd = new ProgressDialog(MainActivity.this);
                pd.setCancelable(false);
                pd.setMessage(getString(R.string.uploading_data));
                pd.show();
            }

        }

        @Override
        protected void onProgressUpdate(String... values) {

            if (pd != null) {
                pd.setMessage(values[0]);

            }
        }

        /**
         * Attempts are read again here rather than taken from upload(), so the list is the
         * database's at the time the task runs.
         */
        @Override
        protected String doInBackground(Void... params) {
            String message;

            ArrayList<Attempt> lstAttempt = mDB.getAttempts(form.getUserID(),
                    form.getID(), true);

            if (lstAttempt == null || lstAttempt.size() <= 0) {

                message = getString(R.string.no_records);

            } else {
                Export export = new Export(MainActivity.this);

                message = getString(R.string.all_data_uploaded);

                int count = 0;
                int formUpload = 0;
                for (Attempt attempt : lstAttempt) {

                    // Attempts not marked "fenvatro_no" are skipped and do not count toward
                    // formUpload.
                    if (attempt.getUpload().equals("fenvatro_no")) {
                        formUpload++;
                        // message holds the latest server reply until the summary below replaces
                        // it.
                        message = export.upload(attempt);

                        if ("600".equals(message)) {

                            mDB.updateAtempt(attempt.getUserID(), attempt.getFormID(),
                                    attempt.getID(), attempt.getTime(),
                                    "fenvatro_yes", 0, "fenvatro_yes", 0l);
                            count++;
                            // Each success overwrites LAST_SUBMIT_TIME, so it ends as the time of
                            // the last successful attempt in list order.
                            SharedPreferences.Editor editor =
                                    PreferenceManager.getDefaultSharedPreferences(
                                            getApplicationContext()).edit();
                            editor.putLong(Keys.LAST_SUBMIT_TIME, attempt.getTime());
                            editor.commit();
                        }

                    }
                }
                // Example: three unsent attempts with two "600" replies give count 2 and
                // formUpload 3, so the result is "2 " + records_sent + "1 " + failed. With
                // formUpload 0 the all_data_uploaded text stays.
                if (count == formUpload && formUpload > 0) {
                    message = count + " " + getString(R.string.records_sent) + (formUpload - count) + " " + getString(R.string.failed);
                } else if (formUpload > 0) {
                    message = count + " " + getString(R.string.records_sent) + (formUpload - count) + " " + getString(R.string.failed);
                }

            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            // After the dialog closes, the tab in use is reloaded to show the new upload states,
            // then the summary is shown as a toast.
            dismissProgressDialog();
            if (btn_current != null && btn_current.equals(btn_fav_form)) {
                openFavoriteForms();
            } else {
                openAllForms();
            }
            Toast.makeText(MainActivity.this, result, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes each attempt to a file under the user's fenvatro-exports folder on external storage and
     * reports full, partial, or no success in a dialog.
     */
    public class ExportData extends AsyncTask<Void, String, String> {
        private final Form form;
        /**
         * This task's own dialog, separate from the activity's pd, so dismissProgressDialog in
         * onDestroy does not touch it.
         */
        private ProgressDialog pd;

        public ExportData(Form form) {
            this.form = form;
        }

        @Override
        protected void onPreExecute() {

            if (pd == null || !pd.isShowing()) {

                pd = new ProgressDialog(MainActivity.this);
                pd.setCancelable(false);
                pd.setMessage(getString(R.string.exporting));
                // The dialog is built but left hidden while the activity is finishing.
                if (!isFinishing()) {
                    pd.show();
                }
            }

        }

        @Override
        protected void onProgressUpdate(String... values) {

            if (pd != null) {
                pd.setMessage(values[0]);

            }
        }

        @Override
        protected String doInBackground(Void... params) {

            String message;
            int value = 0;

            ArrayList<Attempt> lstAttempt = mDB.getAttempts(form.getUserID(),
                    form.getID(), true);

            if (lstAttempt == null || lstAttempt.size() <= 0) {

                message = getString(R.string.no_records);

            } else {
                Export export = new Export(MainActivity.this);
                // Every attempt is written regardless of its upload state; value counts the files
                // that were written.
                for (Attempt attempt : lstAttempt) {
                    if (export.exportToFile(attempt)) {
                        value++;
                    }
                }

                // Example: five attempts with three written give "3" + records_exported + "2" +
                // failed_dir + the folder path; zero written gives export_failed.
                if (value == lstAttempt.size()) {
                    message = (getString(R.string.export_suc_dir)
                            + Environment.getExternalStorageDirectory() +
                            "/fenvatroFiles/fenvatro-exports/" +
                            app.getUserName() + "/");
                } else if (value > 0) {
                    message = (value + getString(R.string.records_exported) +
                            (lstAttempt.size() - value) +
                            getString(R.string.failed_dir) + Environment
                            .getExternalStorageDirectory() +
                            "/fenvatroFiles/fenvatro-exports/" + app
                            .getUserName() + "/");
                } else {
                    message = getString(R.string.export_failed);
                }
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {

            // onPreExecute always creates pd, so it is not null here even when it was left hidden.
            if (pd.isShowing())
                pd.dismiss();
            showDialog(result);
        }
    }

    /**
     * Reads the user's forms from the database off the main thread, then onPostExecute either
     * shows the active tab or falls back to getData.
     */
    private class GetLocalData extends AsyncTask<Void, Void, ArrayList<Form>> {
        SaveControl app;

        public GetLocalData(SaveControl app) {
            this.app = app;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected ArrayList<Form> doInBackground(Void... voids) {
            return mDB.getForms(app.getUserName(), null);
        }

        @Override
        protected void onPostExecute(ArrayList<Form> formList) {
            super.onPostExecute(formList);
            // A null list counts as size 0 and, like an empty list, goes to getData.
            int formListsize = formList != null ? formList.size() : 0;
            if (formList != null && formListsize > 0) {
                if (btn_current != null && btn_current.equals(btn_fav_form)) {
                    openFavoriteForms();
                } else {
                    openAllForms();
                }
            } else {
                getData();
            }
        }
    }
}
