/*
 * Downloads the details of each form that the local database lists as not yet downloaded for the
 * saved user, and tells listeners by local broadcast. onHandleIntent builds the database adapter,
 * the saved-settings control and the FenvatroRequest on the service's worker thread. Only when a
 * network is available does it reload the saved settings and run downloadTask. downloadTask
 * requests each form that has no stored question extras, and after each successful request it
 * broadcasts ACTION_DOWNLOAD_FORM with the number of successes so far.
 */
package org.fenvatro.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.fenvatro.android.Objects.Form;
import org.fenvatro.android.Objects.QuestionExtra;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.utils.FenvatroError;
import org.fenvatro.android.utils.Statics;
import org.fenvatro.android.webservices.FenvatroRequest;

public class DownloadFormData extends IntentService {

    /**
     * The action string and the two extra keys are the contract with receivers, which must
     * register for this action and read MESSAGE and UPDATEDPOSITION.
     */
    public static final String ACTION_DOWNLOAD_FORM = "g_f";
    public static final String MESSAGE = "Updated";
    public static final String UPDATEDPOSITION = "listposition";
    public static final int STATE_ACTION_COMPLETE = 99;
    /**
     * Static, and replaced with a new adapter on every handled intent.
     */
    private static DBAdapter mDB;
    private SaveControl save;
    private FenvatroRequest mR;
    private Intent sender;
    private FenvatroError result;

    public DownloadFormData() {
        super("GetFormData");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mDB = new DBAdapter(this);
        save = new SaveControl(this);
        mR = new FenvatroRequest(this);
        sender = intent;
        if (Statics.isNetworkAvailable(this)) {
            // Runs before downloadTask, which reads the user name and password from this control.
            save.reload();
            downloadTask();
        }
    }

    public void downloadTask() {
        int value = 0;
        ArrayList<Form> formArrayList = mDB.getUndownloadedForms(save.getUserName(), null);
        if (formArrayList != null) {
            // download form extras
            for (Form form : formArrayList) {
                // get the questios
                ArrayList<QuestionExtra> questions = mDB.getQuestionExtras(save.getUserName(), form.getID(), -1);
                // A form that already has stored extras is skipped, so a repeat run only requests
                // forms whose extras are still missing.
                if (questions == null || questions.size() <= 0) {
                    result = mR.formlistRequest(save.getUserName(), save.getPassword(), form.getID(), "fenvatro_no", 0);
                    if (result == FenvatroError.MOBILE_RESPONSE_SUCCESS_CODE) {
                        // value counts successful requests, so if two forms succeed the broadcasts
                        // carry 1 and then 2.
                        if (++value > 0) {
                            sendUpdateForm(value);
                        }

                    }
                }
            }
        }
    }

    private void sendUpdateForm(int position) {
        // Any failure while broadcasting is swallowed so that the download loop carries on.
        try {
            sender = new Intent(ACTION_DOWNLOAD_FORM);
            sender.putExtra(MESSAGE, STATE_ACTION_COMPLETE);
            sender.putExtra(UPDATEDPOSITION, position);
            sender.setAction(ACTION_DOWNLOAD_FORM);
            LocalBroadcastManager.getInstance(this).sendBroadcast(sender);
        } catch (Exception ex) {

        }
    }

}
