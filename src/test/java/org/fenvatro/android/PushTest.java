/*
 * Feeds push messages, and broadcasts from Ibis and the Succinct app, to the running app and
 * checks what follows. That is a confirmation dialog, a notification, a form download, a list
 * refresh, an imported record, a toast or a raised flag. push sends a message the way the push
 * service delivers it, then runs the looper and the started services so the app's reaction takes
 * place. started then picks up the activity that reaction opened. Tests that change server form
 * files or create an Ibis folder undo those changes in finally.
 */
package org.fenvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.controls.LastStatusSaveControl;

public class PushTest extends AppTest {

    /** A push message as the Google push service delivers it. */
    static void push(String action, long formId, String formName) {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the sending side the push SEND permission, so the broadcast reaches a receiver
        // that requires it.
        Shadows.shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.addCategory("org.fenvatro.android");
        // The form id and the update time are sent as strings, because push message data arrives
        // as strings.
        push.putExtra("formId", String.valueOf(formId));
        push.putExtra("formName", formName);
        push.putExtra("updateTime", String.valueOf(System.currentTimeMillis()));
        push.putExtra("action", action);
        app.sendBroadcast(push);
        // Delivers the broadcast to its receiver on the main looper. Any service it starts then
        // runs through runStartedServices.
        ShadowLooper.idleMainLooper();
        runStartedServices();
    }

    /** The activity the app started last, once one of that type is started. */
    static <T extends android.app.Activity> T started(Class<T> type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> {
            // Peeks without consuming, so a started activity of another type is not lost while
            // this one is awaited.
            Intent i = Shadows.shadowOf(app).peekNextStartedActivity();
            return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName());
        });
        // Now consumes the matched intent and starts the activity with it, so the returned screen
        // sees the same extras as the app sent.
        return start(type, Shadows.shadowOf(app).getNextStartedActivity());
    }

    static String label(Context c, String id) {
        // Looks up the question whose id matches and returns its label. It returns null if there
        // is none, and the wait in the caller treats that as not yet.
        for (org.fenvatro.android.Objects.QuestionExtra q : new DBAdapter(c).getQuestionExtras(USER, FULL_FORM, -1)) {
            if (q.getID().equals(id)) {
                return q.getLabel();
            }
        }
        return null;
    }

    @Test
    public void updatedFormOnTheFormListIsDownloadedAgain() throws Exception {
        MainActivity main = MainScreenTest.ready();
        File form = server.formFile(FULL_FORM);
        String xml = Files.readString(form.toPath());
        // Changes one label on the server, so a successful download can be seen from the stored
        // question label.
        Files.writeString(form.toPath(), xml.replace("<label>Your name</label>", "<label>Full name</label>"));
        try {
            push("form-updated", FULL_FORM, "Household survey");
            DialogUpdate ask = started(DialogUpdate.class);
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(ask.isFinishing());
            // Pausing and resuming the main screen is the point where it acts on the confirmed
            // update.
            controller(main).pause().resume();
            waitFor(() -> "Full name".equals(label(main, "name")));
        } finally {
            Files.writeString(form.toPath(), xml);
        }
    }

    @Test
    public void updatedFormSavesTheRecordBeingFilledFirst() throws Exception {
        MainActivity main = MainScreenTest.ready();
        // Opens the first question of a new record and types a value, so a record is being filled
        // when the push comes in.
        DetailQuestionActivity detail = RecordTest.openQuestion(RecordTest.newRecord(main), 0);
        RecordTest.type(RecordTest.page(detail), "Ann");
        push("form-updated", FULL_FORM, "Household survey");
        started(DialogUpdate.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        controller(detail).pause().resume();
        // After the update is confirmed and the screen resumes, one attempt exists for the form,
        // so the record being filled was saved first.
        waitFor(() -> new DBAdapter(main).getAttempts(USER, FULL_FORM, false).size() == 1);
    }

    @Test
    public void updatedFormElsewhereIsANotificationThatOpensTheForm() throws Exception {
        MainActivity main = MainScreenTest.ready();
        new LastStatusSaveControl(main).setScreen(0);
        // Saving Ibis as the open form makes the app treat the user as busy with another form. The
        // update then becomes a notification instead of a dialog.
        new LastStatusSaveControl(main).setFormID(IBIS_FORM);
        push("form-updated", FULL_FORM, "Household survey");
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> Shadows.shadowOf(manager).size() == 1);
        Notification posted = Shadows.shadowOf(manager).getAllNotifications().get(0);
        assertTrue(Shadows.shadowOf(posted).getContentText().toString().contains("Household survey"));
        // The notification's pending intent opens the record screen for the updated form.
        Intent open = Shadows.shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(AddRecordActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(FULL_FORM, open.getLongExtra("FORM_ID", 0));
        // a second form's notification opens that form
        push("form-updated", 4321L, "Other form");
        waitFor(() -> Shadows.shadowOf(manager).size() == 2);
        for (Notification n : Shadows.shadowOf(manager).getAllNotifications()) {
            long form = Shadows.shadowOf(n.contentIntent).getSavedIntent().getLongExtra("FORM_ID", 0);
            // Each notification is matched by its text. The one naming "Other form" opens 4321,
            // and the other opens FULL_FORM, so the second push gave a separate notification
            // without changing the first.
            assertEquals(Shadows.shadowOf(n).getContentText().toString().contains("Other form") ? 4321L : FULL_FORM, form);
        }
    }

    @Test
    public void sharedAndUnsharedFormsChangeTheListWhenTheMainScreenShows() throws Exception {
        MainActivity first = MainScreenTest.ready();
        // the app started again, with its forms stored
        MainActivity main = start(MainActivity.class, new Intent());
        File shared = server.formFile(4321L);
        // A minimal form with geotag off is enough for the server to list it under id 4321 and for
        // the list to show its title.
        Files.writeString(shared.toPath(), "<form title=\"Shared form\"><model geotag=\"off\"/></form>");
        try {
            push("form-shared", 4321L, "Shared form");
            started(DialogUpdate.class);
            controller(main).pause().resume();
            waitFor(() -> formTitles(main).equals(Arrays.asList("Household survey", "Ibis", "Shared form")));
            // the refresh has ended when its progress dialog is gone
            waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        } finally {
            shared.delete();
        }
        // The form file is gone by now, and an unshare push removes the form from the list.
        push("form-unshared", 4321L, "Shared form");
        started(DialogUpdate.class);
        controller(main).pause().resume();
        waitFor(() -> formTitles(main).equals(Arrays.asList("Household survey", "Ibis")));
    }

    @Test
    public void ibisRecordIsImportedAndItsTextShowsAsPictures() throws Exception {
        MainActivity main = MainScreenTest.ready();
        File folder = new File("storage/sdcard0/ibis");
        folder.mkdirs();
        try {
            // Writes eight part files named 1 to 8 into the folder named by the "TCN" extra.
            for (int i = 1; i <= 8; i++) {
                Files.writeString(new File(folder, String.valueOf(i)).toPath(), "part " + i);
            }
            Intent record = new Intent("org.fenvatro.android.NEW_IBIS_RECORD");
            record.putExtra("TCN", "ibis");
            main.sendBroadcast(record);
            ShadowLooper.idleMainLooper();
            runStartedServices();
            DBAdapter db = new DBAdapter(main);
            // The waits ends only when the record's "vmLog" answer holds "part 8".
            waitFor(() -> db.getAttempts(USER, IBIS_FORM, true).size() == 1
                    && "part 8".equals(db.getAnswer(db.getAttempts(USER, IBIS_FORM, true).get(0).getID(), "vmLog")));
            long id = db.getAttempts(USER, IBIS_FORM, true).get(0).getID();
            // "cardBc" gets the text of part 1 and "log" the text of part 4, each stored as it is.
            assertEquals("part 1", db.getAnswer(id, "cardBc"));
            assertEquals("part 4", db.getAnswer(id, "log"));
            // The image answer is stored Base64-encoded from the bytes of part 2.
            assertEquals(net.iharder.Base64.encodeBytes("part 2".getBytes()), db.getAnswer(id, "img_Data"));
        } finally {
            for (File f : folder.listFiles()) {
                f.delete();
            }
        }
        android.content.pm.PackageInfo ibis = new android.content.pm.PackageInfo();
        ibis.packageName = "org.ibis.android";
        // With a package of this name installed, the imported record's first question shows its
        // text in the web view.
        Shadows.shadowOf(main.getPackageManager()).installPackage(ibis);
        Intent open = new Intent(main, AddRecordActivity.class);
        open.putExtra("FORM_ID", IBIS_FORM);
        open.putExtra("FORM_TITLE", "Ibis");
        open.putExtra("ATTEMPT", new DBAdapter(main).getAttempts(USER, IBIS_FORM, true).get(0).getID());
        DetailQuestionActivity detail = RecordTest.openQuestion(start(AddRecordActivity.class, open), 0);
        assertEquals(android.view.View.VISIBLE, RecordTest.page(detail).findViewById(R.id.web_view).getVisibility());
    }

    @Test
    public void succinctDataRepliesReachTheUser() throws Exception {
        MainActivity main = MainScreenTest.ready();
        Intent sent = new Intent("org.servalproject.succinctdata.RecordTransmitted");
        sent.putExtra("recordUUID", "device-42");
        main.sendBroadcast(sent);
        ShadowLooper.idleMainLooper();
        // The toast shows the record id from the transmitted-record reply.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("device-42"));

        main.sendBroadcast(new Intent("org.servalproject.succinctdata.NewForm"));
        ShadowLooper.idleMainLooper();
        // A new-form broadcast from Succinct raises the flag that asks for the form list to be
        // fetched again.
        assertTrue(new org.fenvatro.android.utils.MySharedPreferences(main).getIsFormListUpdateRequired());
    }
}
