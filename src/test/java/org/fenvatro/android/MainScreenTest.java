/*
 * Exercises the main screen once both forms are listed and downloaded. It covers the all and
 * favourite tabs, the popup actions of a form row and what each one starts, uploads to the test
 * server, exports to external storage, broadcasts to the Succinct app, auto-upload on resume, and
 * reopening a record that was closed by accident. Records are added with seedRecord, and reload
 * makes the list show them. Tests that upload delete the server's stored files at the end so the
 * next test counts from zero.
 */
package org.fenvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.Objects.Form;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.controls.LastStatusSaveControl;
import org.fenvatro.android.controls.SaveControl;

public class MainScreenTest extends AppTest {

    /** The main screen with both forms listed and downloaded. */
    static MainActivity ready() throws Exception {
        MainActivity main = FormListTest.mainWithForms();
        // Form definitions are downloaded by started services, which run only when asked to.
        // Without this call the wait below would never be met.
        runStartedServices();
        DBAdapter db = new DBAdapter(main);
        waitFor(() -> "fenvatro_yes".equals(db.getForm(FULL_FORM).getDownloaded())
                && "fenvatro_yes".equals(db.getForm(IBIS_FORM).getDownloaded()));
        return main;
    }

    static void reload(MainActivity main) throws Exception {
        // GetLocalData does its work off the main thread. The short sleep lets that work finish,
        // and idling the looper then delivers what it posted to the UI.
        main.GetLocalData();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
    }

    static void installSuccinct() {
        PackageInfo info = new PackageInfo();
        info.packageName = "org.servalproject.sam";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Registers a package under this name with the shadow package manager, so the app sees the
        // Succinct app as installed. The Succinct export action is offered only after this.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void tabsSwitchBetweenAllAndFavouriteForms() throws Exception {
        MainActivity main = ready();
        main.findViewById(R.id.btn_favorite_form).performClick();
        ShadowLooper.idleMainLooper();
        // No form has been favourited yet, so the favourites tab lists nothing.
        assertEquals(List.of(), formTitles(main));
        main.findViewById(R.id.btn_all_form).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Household survey", "Ibis"), formTitles(main));
    }

    @Test
    public void actionsAreEnabledOnlyWhenTheyHaveRecords() throws Exception {
        MainActivity main = ready();
        formRow(main, "Household survey").performClick();
        assertFalse(popupItem(main.getString(R.string.upload_data)).isEnabled());
        assertFalse(popupItem(main.getString(R.string.review_data)).isEnabled());
        assertFalse(popupItem(main.getString(R.string.export_data)).isEnabled());
        assertTrue(popupItem(main.getString(R.string.add_record)).isEnabled());
        // Before installSuccinct runs, the popup has no Succinct export item at all.
        assertNull(popupItem(main.getString(R.string.export_succint)));
        // a disabled action does not fire
        popupItem(main.getString(R.string.review_data)).performClick();
        // No activity was started, which shows that the click on the disabled review item was
        // ignored.
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());

        installSuccinct();
        seedRecord(main, FULL_FORM, false, "Ann");
        reload(main);
        formRow(main, "Household survey").performClick();
        // Ann's record is saved with false and Bob's with true. Upload stays disabled until Bob is
        // added, while review, export and Succinct turn on with Ann alone.
        assertFalse(popupItem(main.getString(R.string.upload_data)).isEnabled());
        assertTrue(popupItem(main.getString(R.string.review_data)).isEnabled());
        assertTrue(popupItem(main.getString(R.string.export_data)).isEnabled());
        assertTrue(popupItem(main.getString(R.string.export_succint)).isEnabled());

        seedRecord(main, FULL_FORM, true, "Bob");
        reload(main);
        formRow(main, "Household survey").performClick();
        assertTrue(popupItem(main.getString(R.string.upload_data)).isEnabled());
    }

    @Test
    public void favouriteMovesTheFormInAndOutOfTheFavouritesTab() throws Exception {
        MainActivity main = ready();
        // another user of the device holds the same form
        new DBAdapter(main).createForm("field", IBIS_FORM, "Ibis", "", 1, "fenvatro_no", "fenvatro_yes");
        formAction(main, "Ibis", R.string.favorite);
        // The other user's copy still reads "fenvatro_no" after the current user favourited Ibis.
        assertEquals("fenvatro_no", new DBAdapter(main).getForms("field", null).get(0).getFav());
        main.findViewById(R.id.btn_favorite_form).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Ibis"), formTitles(main));
        formAction(main, "Ibis", R.string.unfavorite);
        assertEquals(List.of(), formTitles(main));
    }

    @Test
    public void addRecordAndReviewOpenTheirScreens() throws Exception {
        MainActivity main = ready();
        seedRecord(main, FULL_FORM, true, "Ann");
        reload(main);
        formAction(main, "Household survey", R.string.add_record);
        Intent add = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(AddRecordActivity.class.getName(), add.getComponent().getClassName());
        // The form's id travels to the record screen in the "FORM_ID" extra. The default of 0
        // would show up if the extra were missing.
        assertEquals(FULL_FORM, add.getLongExtra("FORM_ID", 0));
        formAction(main, "Household survey", R.string.review_data);
        Intent review = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(FULL_FORM, review.getLongExtra("FORM_ID", 0));
    }

    @Test
    public void uploadSendsEachCompletedUnsentRecord() throws Exception {
        MainActivity main = ready();
        long ann = seedRecord(main, FULL_FORM, true, "Ann");
        // a photo whose file is gone is sent without its picture
        new DBAdapter(main).createAnswer(ann, "photo", "/gone/photo.jpg", FULL_FORM, 0, "");
        seedRecord(main, FULL_FORM, true, "Bob");
        seedRecord(main, FULL_FORM, false, "Cid");
        reload(main);
        formAction(main, "Household survey", R.string.upload_data);
        // The toast joins the count sent and the count failed. Cid's record is saved with false
        // and is not sent, so the text is "2 " plus the sent label, then "0 " plus the failed
        // label.
        String expected = "2 " + main.getString(R.string.records_sent) + "0 " + main.getString(R.string.failed);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        File[] stored = new File(server.uploads(), USER).listFiles();
        assertEquals(2, stored.length);
        DBAdapter db = new DBAdapter(main);
        assertEquals(0, db.getUnsentAttempt(USER, FULL_FORM));
        // Every attempt returned for true must be flagged as uploaded once the upload ends.
        for (Attempt attempt : db.getAttempts(USER, FULL_FORM, true)) {
            assertEquals("fenvatro_yes", attempt.getUpload());
        }
        for (File f : stored) {
            f.delete();
        }
    }

    @Test
    public void exportWritesEachCompletedRecordToAFile() throws Exception {
        MainActivity main = ready();
        seedRecord(main, FULL_FORM, true, "Ann");
        seedRecord(main, FULL_FORM, true, "Bob");
        reload(main);
        formAction(main, "Household survey", R.string.export_data);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        File folder = new File(Environment.getExternalStorageDirectory(), "fenvatroFiles/fenvatro-exports/" + USER);
        assertEquals(2, folder.listFiles().length);
        for (File f : folder.listFiles()) {
            // The exported files must not contain the user's password.
            assertFalse(java.nio.file.Files.readString(f.toPath()).contains(PASSWORD));
        }
        // nothing was submitted
        try (android.database.Cursor records = main.getContentResolver().query(android.net.Uri.withAppendedPath(DBAdapter.CONTENT_URI,
                DBAdapter.TABLE_ATTEMPT), new String[]{DBAdapter.COLUMN_LAST_SUBMIT_TIME}, null, null, null)) {
            // Every attempt row has a null last-submit time, so exporting did not count as
            // submitting.
            while (records.moveToNext()) {
                assertTrue(records.isNull(0));
            }
        }
        String message = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith(main.getString(R.string.export_suc_dir)));
    }

    @Test
    public void succinctGetsOneBroadcastPerCompletedRecordFromBothTabs() throws Exception {
        installSuccinct();
        MainActivity main = ready();
        seedRecord(main, FULL_FORM, true, "Ann");
        seedRecord(main, FULL_FORM, true, "Bob");
        reload(main);
        formAction(main, "Household survey", R.string.export_succint);
        waitFor(() -> succinctBroadcasts() == 2);
        // No toast appears, so sending to Succinct gives the user no message when it succeeds.
        assertNull(ShadowToast.getTextOfLatestToast());

        formAction(main, "Household survey", R.string.favorite);
        seedRecord(main, FULL_FORM, true, "Cid");
        main.findViewById(R.id.btn_favorite_form).performClick();
        ShadowLooper.idleMainLooper();
        formAction(main, "Household survey", R.string.export_succint);
        // The count is cumulative. The first export sent 2 broadcasts. After Cid there are 3
        // completed records, sent from the favourites tab, so the total is 2 + 3 = 5.
        waitFor(() -> succinctBroadcasts() == 5);
    }

    static long succinctBroadcasts() {
        // Counts every broadcast with the Succinct record action sent so far. Each one must carry
        // a "formSpecification" extra.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "org.servalproject.succinctdata.ReceiveNewFenvatroRecord".equals(i.getAction()))
                .peek(i -> assertNotNull(i.getStringExtra("formSpecification")))
                .count();
    }

    @Test
    public void autoUploadSendsRecordsInTheBackgroundAndReloadsTheList() throws Exception {
        MainActivity main = ready();
        new SaveControl(main).setAutoupload(true);
        seedRecord(main, FULL_FORM, true, "Ann");
        // leaving the screen (to Settings, say) and coming back
        controller(main).pause().stop().restart().start().resume();
        runStartedServices();
        // Moves the main looper six seconds ahead in virtual time so delayed work on it runs
        // without real waiting.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        DBAdapter db = new DBAdapter(main);
        waitFor(() -> db.getUnsentAttempt(USER, FULL_FORM) == 0);
        waitFor(() -> {
            android.widget.TextView unsent = formRow(main, "Household survey").findViewById(R.id.form_unsent);
            // The unsent count in the row text starts with "0 " once the list has reloaded after
            // the upload.
            return unsent.getText().toString().startsWith("0 ");
        });
        for (File f : new File(server.uploads(), USER).listFiles()) {
            f.delete();
        }
    }

    @Test
    public void aRecordClosedByAccidentReopens() throws Exception {
        MainActivity first = ready();
        LastStatusSaveControl status = new LastStatusSaveControl(first);
        status.setFormID(FULL_FORM);
        status.setScreen(0);
        // With these three values saved, the next main screen acts as if form FULL_FORM was open
        // on screen 0 when the app was closed by accident.
        status.setCloseAccidently(true);
        MainActivity main = start(MainActivity.class, new Intent());
        // Starting the main screen at once starts the record screen again.
        Intent reopened = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(AddRecordActivity.class.getName(), reopened.getComponent().getClassName());
    }
}
