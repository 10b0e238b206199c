/*
 * Drives the form list screen through its network paths against the test server and checks what
 * ends up in the list and in the database. mainWithForms logs in and waits for the two forms the
 * server offers, and the tests build on it. Several tests rewrite or delete files under the
 * server's form folder or its users file. Each of them restores those files in a finally block,
 * because later tests expect the same two forms and the original password.
 */
package org.fenvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.fenvatro.android.Objects.Form;
import org.fenvatro.android.adapters.DBAdapter;

public class FormListTest extends AppTest {

    /** Logs in and waits for the form list the first start fetches. */
    static MainActivity mainWithForms() throws Exception {
        MainActivity main = login();
        // Two titles is the full list the server offers at rest, so reaching that size means the
        // first fetch has been stored and shown.
        waitFor(() -> formTitles(main).size() == 2);
        return main;
    }

    /** A finger pulling the view down from its top. */
    static void pullDown(View view) {
        // All events share one down time so the view reads them as a single gesture. Event times
        // are offset from it by the y value, which keeps them increasing.
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
        // Moves run from y=25 to y=605 in steps of 20, which is 30 events. Together with the down
        // at y=5 and the up at y=605, that is a drag of 600 pixels, done in small steps as a real
        // finger would.
        for (int y = 25; y <= 605; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 605, 0));
    }

    @Test
    public void firstStartFetchesAndShowsTheFormList() throws Exception {
        MainActivity main = mainWithForms();
        assertEquals(Arrays.asList("Household survey", "Ibis"), formTitles(main));
    }

    @Test
    public void formDefinitionsDownloadByThemselves() throws Exception {
        MainActivity main = mainWithForms();
        DBAdapter db = new DBAdapter(main);
        // Checked before the started services run, so the test shows that the list fetch alone
        // only marks the form as not downloaded.
        assertEquals("fenvatro_no", db.getForm(FULL_FORM).getDownloaded());
        runStartedServices();
        waitFor(() -> "fenvatro_yes".equals(db.getForm(FULL_FORM).getDownloaded())
                && "fenvatro_yes".equals(db.getForm(IBIS_FORM).getDownloaded()));
        assertFalse(db.getQuestionExtras(USER, FULL_FORM, -1).isEmpty());
        // the list reloads and the row no longer shows grey as not downloaded
        waitFor(() -> {
            // Passing null as the recycled view makes the adapter build a fresh row, so the colour
            // read here comes from current data and not from a reused view.
            View row = formList(main).getAdapter().getView(1, null, formList(main));
            return !(row.getBackground() instanceof ColorDrawable)
                    || ((ColorDrawable) row.getBackground()).getColor() != Color.parseColor("#E0E0E0");
        });
    }

    @Test
    public void pullToRefreshSyncsWithTheServer() throws Exception {
        MainActivity main = mainWithForms();
        DBAdapter db = new DBAdapter(main);
        Form ibis = db.getForm(IBIS_FORM);
        // Marks Ibis as a favourite before the refresh, so the later check shows that syncing
        // keeps a local flag on a form that is still listed.
        ibis.setFav("fenvatro_yes");
        db.updateForm(ibis);
        File added = server.formFile(1234L);
        // Deleting this form's file makes the server stop listing it. Its bytes are read first so
        // the finally block can write it back.
        File removed = server.formFile(FULL_FORM);
        byte[] removedXml = Files.readAllBytes(removed.toPath());
        // no geotag, a bind without a type, a subform control without a bind
        Files.writeString(added.toPath(), "<form title=\"Added form\"><model>"
                + "<bind id=\"q\" nodeset=\"/data/q\"/><bind id=\"kids\" nodeset=\"/data/kids\" type=\"subform\"/>"
                + "<bind id=\"kname\" nodeset=\"/data/kids/kname\"/></model><input bind=\"q\"><label>Q</label></input>"
                + "<subform bind=\"kids\" keyword=\"kid\" subformid=\"77\"><label>Kids</label>"
                + "<input bind=\"gone\"><label>Gone</label></input><input bind=\"kname\"><label>Name</label></input></subform></form>");
        assertTrue(removed.delete());
        try {
            pullDown(main.findViewById(R.id.list_forms));
            // The new list holds only the added form and Ibis, which shows that a form the server
            // dropped is removed by the pull.
            waitFor(() -> formTitles(main).equals(Arrays.asList("Added form", "Ibis")));
            assertEquals("fenvatro_yes", db.getForm(IBIS_FORM).getFav());
            runStartedServices();
            waitFor(() -> "fenvatro_yes".equals(db.getForm(1234L).getDownloaded()));
            // The bind "q" has no type attribute, and the stored question comes out as "string".
            assertEquals("string", db.getQuestionExtras(USER, 1234L, -1).get(0).getType());
            // The subform's questions are stored under its subformid, 77. The first of them is the
            // one with label "Name", so the input bound to the missing "gone" bind does not come
            // first.
            assertEquals("Name", db.getQuestionExtras(USER, 77L, -1).get(0).getLabel());
        } finally {
            Files.write(removed.toPath(), removedXml);
            added.delete();
        }
    }

    /** Pulls the list down and waits for the refresh to end. */
    static void refresh(MainActivity main) throws Exception {
        pullDown(main.findViewById(R.id.list_forms));
        com.handmark.pulltorefresh.library.PullToRefreshListView list = main.findViewById(R.id.list_forms);
        // Returns once the pull-to-refresh list reports that it is no longer refreshing.
        waitFor(() -> !list.isRefreshing());
    }

    @Test
    public void changedFormIsDownloadedOnceAndAFailedDownloadKeepsItsQuestions() throws Exception {
        MainActivity main = MainScreenTest.ready();
        DBAdapter db = new DBAdapter(main);
        File form = server.formFile(FULL_FORM);
        byte[] xml = Files.readAllBytes(form.toPath());
        // The question count before the change is the baseline for proving that a failed download
        // deletes nothing.
        int questions = db.getQuestionExtras(USER, FULL_FORM, -1).size();
        try {
            Files.writeString(form.toPath(), "not a form");
            // Sets the file's time one minute after the stored one, so the refresh sees the form
            // as changed and fetches the unparsable content.
            assertTrue(form.setLastModified(db.getForm(FULL_FORM).getLastMod() + 60000));
            refresh(main);
            assertEquals(questions, db.getQuestionExtras(USER, FULL_FORM, -1).size());
            Files.write(form.toPath(), xml);
            // Two minutes after the stored time is newer than either value the failed attempt
            // could have stored, the old time or old plus one minute. So this good copy always
            // counts as changed.
            assertTrue(form.setLastModified(db.getForm(FULL_FORM).getLastMod() + 120000));
            refresh(main);
            // The stored time now equals the file's, so the good copy was downloaded and recorded.
            assertEquals(form.lastModified(), db.getForm(FULL_FORM).getLastMod());
        } finally {
            Files.write(form.toPath(), xml);
        }
    }

    @Test
    public void aFailedFormListKeepsTheStoredForms() throws Exception {
        MainActivity main = MainScreenTest.ready();
        File users = new File(serverData, "users.properties");
        String before = Files.readString(users.toPath());
        // the server no longer knows the password
        Files.writeString(users.toPath(), before.replace("demo=demo123", "demo=changed"));
        try {
            org.fenvatro.android.utils.MySharedPreferences preferences = new org.fenvatro.android.utils.MySharedPreferences(main);
            // Raising the flag and then waiting for it to drop gives the test a point where the
            // reload has finished, even though that reload failed.
            preferences.setIsFormListUpdateRequired(true);
            android.support.v4.content.LocalBroadcastManager.getInstance(main).sendBroadcast(
                    new android.content.Intent(org.fenvatro.android.services.UploadService.ACTION_RELOAD_FORM));
            waitFor(() -> !preferences.getIsFormListUpdateRequired());
            // Both forms from the earlier successful fetch are still stored after the server
            // refused the list.
            assertEquals(2, new DBAdapter(main).getForms(USER, null).size());
        } finally {
            Files.writeString(users.toPath(), before);
        }
    }
}
