/*
 * Reads eight files from a fixed "ibis" folder on external storage and stores their contents as
 * answers of one new record of the IbisForm, then records a finished attempt for it. onStart keeps
 * the intent's "question" extra in dir before the base class queues the intent. onHandleIntent
 * creates the database adapter and the SaveControl, and unless a previous read has finished it
 * starts ReadIbisDataTask. That task calls the synchronized ReadTask, which stamps the record id
 * and the start time from the clock and runs saveIbisQuestion. Each question extra whose ID
 * matches a file's key receives that file's text, or Base64 for the two images.
 */
package org.fenvatro.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.common.io.Files;

import java.io.File;
import java.util.ArrayList;

import org.fenvatro.android.Objects.IbisForm;
import org.fenvatro.android.Objects.IbisQuestion;
import org.fenvatro.android.Objects.QuestionExtra;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.controls.SaveControl;
import net.iharder.Base64;
import org.fenvatro.android.utils.Convert;
import org.fenvatro.android.utils.StringUtility;

public class ReadIbisRecord extends IntentService {

    public static final String ACTION_READ_FILES = "rfs";
    private static SaveControl save;
    /**
     * Set to true only after the whole record and its attempt are stored; from then on this
     * service instance starts no further reads.
     */
    private boolean ReadFILES = false;
    DBAdapter dbAdapter;
    IbisQuestion ibisQuestion = new IbisQuestion();
    ArrayList<QuestionExtra> questions = null;
    private long recordID;
    long startrecordtime;
    String dir = "";

    public ReadIbisRecord() {
        super("ReadFiles");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startid) {
        // onStart runs before the base class queues the intent, so dir is already set when
        // onHandleIntent runs.
        dir = intent.getStringExtra("question");
        super.onStart(intent, startid);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        dbAdapter = new DBAdapter(this);
        save = new SaveControl(this);

        if (!ReadFILES) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The thread pool executor lets this task run beside other AsyncTasks instead of
                // queuing serially; onHandleIntent returns without waiting for the read.
                new ReadIbisDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new ReadIbisDataTask().execute();
            }
        }
    }

    // One read at a time: the tasks share the record id and start time fields.
    public synchronized void ReadTask() {
        startrecordtime = System.currentTimeMillis();
        // The record id is the current time in milliseconds, read separately from the start time.
        recordID = System.currentTimeMillis();
        saveIbisQuestion(dir);
    }

    private class ReadIbisDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            ReadTask();
            return null;
        }
    }

    private void saveIbisQuestion(String file) {
        long formid = IbisForm.FORM_ID;
        String dir = "ibis";
        // Loads every question extra of the fixed Ibis form for the saved user; these decide which
        // answers get written.
        questions = dbAdapter.getQuestionExtras(save.getUserName(), formid, -1);
        for (QuestionExtra q : questions) {
            Log.d("Question", "question " + q.getLabel());
        }

        // The eight files live under storage/sdcard0/ibis and are named 1 to 8, each tied to one
        // IbisForm key below.
        File cardBcFile = new File("storage/sdcard0/" + dir +"/1");
        File imageFile = new File("storage/sdcard0/" + dir + "/2");
        File imageGridFile = new File("storage/sdcard0/" + dir +"/3");
        File logFile = new File("storage/sdcard0/" + dir +"/4");
        File spotsFile = new File("storage/sdcard0/" + dir +"/5");
        File tcnFile = new File("storage/sdcard0/" + dir +"/6");
        File vmDumpFile = new File("storage/sdcard0/" + dir +"/7");
        File vmLogFile = new File("storage/sdcard0/" + dir +"/8");

        // All eight files are read before any answer is written, so a missing file ends the run
        // with no answers stored and ReadFILES still false, and a later intent can retry.
        try {
            byte[] cardBcBytes = Files.toByteArray(cardBcFile);
            byte[] imageBytes = Files.toByteArray(imageFile);
            byte[] imageGridBytes = Files.toByteArray(imageGridFile);
            byte[] logBytes = Files.toByteArray(logFile);
            byte[] spotsBytes = Files.toByteArray(spotsFile);
            byte[] tcnBytes = Files.toByteArray(tcnFile);
            byte[] vmDumpBytes = Files.toByteArray(vmDumpFile);
            byte[] vmLogBytes = Files.toByteArray(vmLogFile);

            for (QuestionExtra e : questions) {
                // Most keys match with contains, so one question ID can match several keys and
                // receive several answers.
                if (e.getID().contains(IbisForm.CARDBC)) {
                    dbAdapter.createAnswer(recordID, e.getID(),
                            extractStringFromByte(cardBcBytes), formid, 0, "");
                }

                // IMG is compared with equals, so an ID that merely contains the IMG key does not
                // receive the image.
                if (e.getID().equals(IbisForm.IMG)) {
                    // The image bytes are stored as Base64 text; the non-image files go through
                    // extractStringFromByte instead.
                    String dataUrlString = Base64.encodeBytes(imageBytes);

                    dbAdapter.createAnswer(recordID, e.getID(), dataUrlString,
                            formid, 0, "");
                }
                if (e.getID().contains(IbisForm.IMGGRID)) {
                    dbAdapter
                            .createAnswer(
                                    recordID,
                                    e.getID(),
                                    Base64.encodeBytes(imageGridBytes),
                                    formid,
                                    0,
                                    "");
                }
                if (e.getID().contains(IbisForm.LOG)) {
                    dbAdapter.createAnswer(recordID, e.getID(),
                            extractStringFromByte(logBytes), formid, 0, "");
                }

                if (e.getID().contains(IbisForm.SPOTS)) {
                    dbAdapter.createAnswer(recordID, e.getID(),
                            extractStringFromByte(spotsBytes), formid, 0, "");
                }

                if (e.getID().contains(IbisForm.TCN)) {
                    dbAdapter.createAnswer(recordID, e.getID(),
                            extractStringFromByte(tcnBytes), formid, 0, "");
                }
                if (e.getID().contains(IbisForm.VMDUMP)) {
                    dbAdapter.createAnswer(recordID, e.getID(),
                            extractStringFromByte(vmDumpBytes), formid, 0, "");
                }
                if (e.getID().contains(IbisForm.VMLOG)) {
                    dbAdapter.createAnswer(recordID, e.getID(),
                            extractStringFromByte(vmLogBytes), formid, 0, "");
                }

            }
            // One attempt for the record, after all its answers.
            dbAdapter.createAttempt(save.getUserName(), formid,
                    startrecordtime, 0, "fenvatro_yes", recordID,
                    System.currentTimeMillis(), startrecordtime);
            // Set last, so only a fully completed run blocks later reads.
            ReadFILES = true;
        } catch (Exception e) {
            Log.e("ERROR", "ibis error " + e.getMessage());
        }
    }

    /**
     * Returns an empty string when conversion fails, so the answer is still stored, with empty
     * text.
     */
    private String extractStringFromByte(byte[] rawData) {
        String data = "";
        try {
            data = StringUtility.parseString(Convert.toList(rawData));
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return data;
    }
}
