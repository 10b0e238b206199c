/*
 * Uploads unsent attempts to the server in a repeating background cycle. Each start restarts a
 * 5-second CountDownTimer. When the timer finishes, UploadData runs if the AUTO_UPLOAD preference
 * is on and a network is available; otherwise the timer waits another 5 seconds. UploadData
 * uploads each attempt marked fenvatro_no, marks those answered with "600" as fenvatro_yes, and
 * broadcasts ACTION_RELOAD_FORM if any succeeded. Its onPostExecute restarts the timer, so the
 * cycle repeats until onDestroy cancels both the timer and the task.
 */
package org.fenvatro.android.services;

import android.app.Service;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.IBinder;

import java.util.ArrayList;

import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.controls.Export;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.utils.Statics;

public class UploadService extends Service {

    public static final String ACTION_RELOAD_FORM = "r_f";
    private DBAdapter mDB;
    private CountDownTimer countTime;
    private SaveControl save;
    private UploadData uploadTask;
    private Intent sender;

    @Override
    public void onCreate() {
        // A single Intent is reused for every reload broadcast; only its action is ever set.
        sender = new Intent();
        mDB = new DBAdapter(this);
        save = new SaveControl(this);
    }

    private void count() {
        // Cancelling the old timer keeps repeated starts from running parallel timers.
        if (countTime != null) {
            countTime.cancel();
        }
        countTime = new CountDownTimer(5 * 1000, 1000) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // Read on every finish, so a change to the preference takes effect at the next
                // 5-second check.
                boolean autoUpload = getSharedPreferences("FENVATRO_PREFERENCE", MODE_PRIVATE).getBoolean("AUTO_UPLOAD", false);
                if (autoUpload && Statics.isNetworkAvailable(UploadService.this)) {
                    save.reload();
                    if (uploadTask != null) {
                        // Only one upload task runs at a time; a leftover one is cancelled first.
                        uploadTask.cancel(true);
                    }
                    uploadTask = new UploadData();
                    uploadTask.execute();
                } else {
                    count();
                }
            }
        };
        countTime.start();
    }

    @Override
    public void onStart(Intent intent, int startid) {
        count();
    }

    @Override
    public void onDestroy() {
        if (countTime != null) {
            countTime.cancel();
        }
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendUpdateForm() {
        sender.setAction(ACTION_RELOAD_FORM);
        LocalBroadcastManager.getInstance(this).sendBroadcast(sender);
    }

    public class UploadData extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... voids) {
            int value = 0;
            // get unsent attempts
            ArrayList<Attempt> lstAttempt = mDB.getUnsentAttempts(
                    save.getUserName(), 0);
            // A null or empty list skips the upload, but onPostExecute still restarts the timer.
            if (lstAttempt != null && lstAttempt.size() > 0) {
                final Export exp = new Export(UploadService.this);
                for (Attempt attempt : lstAttempt) {
                    // try and send to the server
                    if (attempt.getUpload().equals("fenvatro_no")) {
                        String response = exp.upload(attempt);
                        // The constant comes first so that a null response counts as a failure
                        // rather than throwing.
                        if ("600".equals(response)) {
                            mDB.updateAtempt(attempt.getUserID(),
                                    attempt.getFormID(), attempt.getID(),
                                    attempt.getTime(), "fenvatro_yes", 0,
                                    "fenvatro_yes", 0);
                            value++;
                        }
                    }
                }
            }
            // One broadcast per run, whatever the count: if 3 attempts are sent and 2 succeed, one
            // reload broadcast is sent.
            if (value > 0) {
                sendUpdateForm();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // A cancelled AsyncTask gets onCancelled instead of this method, so a task cancelled
            // in onDestroy does not restart the timer.
            count();
        }
    }

}
