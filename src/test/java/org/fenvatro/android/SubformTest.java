/*
 * Walks subform records from a parent record's question pager. The subform page's buttons open
 * SubformAddRecordActivity or ReviewSubformActivity, a list row opens DetailSubformQuestion, and
 * moving to the summary page saves the child. The helpers chain these screens and wait for each
 * list or pager adapter before use, because these are set after the activity starts. Checks read
 * the database through DBAdapter, using the record ids that the screens keep in default
 * SharedPreferences under Keys.CURRENT_RECORD_ID and Keys.CURRENT_SUBFORM_RECORD_ID.
 */
package org.fenvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.views.AViewPager;

public class SubformTest extends AppTest {

    /** The subform record screen that a tap on the subform question page's button opens. */
    static SubformAddRecordActivity subformButton(DetailQuestionActivity detail, String subform, int button) throws Exception {
        // RecordTest.go moves the parent's pager to the page titled subform and returns that page,
        // whose button is then clicked.
        RecordTest.go(detail, subform).findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        SubformAddRecordActivity sub = next(detail, SubformAddRecordActivity.class);
        // The record list is filled after the activity starts, so its adapter is waited for.
        waitFor(() -> ((ListView) sub.findViewById(R.id.list_sub_records)).getAdapter() != null);
        return sub;
    }

    static DetailSubformQuestion openSubQuestion(SubformAddRecordActivity sub, int pos) throws Exception {
        ListView list = sub.findViewById(R.id.list_sub_records);
        // performItemClick needs the row view, so one is built from the adapter, with pos as both
        // position and id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        DetailSubformQuestion q = next(sub, DetailSubformQuestion.class);
        AViewPager pager = q.findViewById(R.id.pager);
        // The pager gets its adapter and first page after start; both must exist before page or
        // type is used.
        waitFor(() -> pager.getAdapter() != null && RecordTest.page(q) != null);
        return q;
    }

    /** A new child record named so, saved by reaching the subform's summary page. */
    static DetailSubformQuestion addChild(DetailQuestionActivity detail, String name) throws Exception {
        // Row 0 opens the first question, which takes the child's name.
        DetailSubformQuestion q = openSubQuestion(subformButton(detail, "Children", R.id.btn_sub_add), 0);
        RecordTest.type(RecordTest.page(q), name);
        // Going to the null-titled page reaches the summary, where the child record is saved.
        RecordTest.go(q, null);
        return q;
    }

    static long parentRecord(Context c) {
        // Returns 0 when no parent record id is stored.
        return PreferenceManager.getDefaultSharedPreferences(c).getLong(Keys.CURRENT_RECORD_ID, 0);
    }

    static List<Attempt> children(Context c) {
        // Lists the attempts filed under the current parent record for USER.
        return new DBAdapter(c).getAllAttempts(USER, parentRecord(c), false);
    }

    @Test
    public void subformRecordIsAnsweredCountedAndLeadsBackToTheParent() throws Exception {
        // The location manager is kept so that a last known GPS fix can be set later in the test.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-1.5);
        fix.setLongitude(36.5);
        fix.setTime(System.currentTimeMillis());
        // The camera is installed before the photo page's button starts a capture.
        RecordTest.installCamera();
        DetailQuestionActivity detail = RecordTest.answerRequired(MainScreenTest.ready(), "Ann");
        DetailSubformQuestion q = openSubQuestion(subformButton(detail, "Children", R.id.btn_sub_add), 0);
        RecordTest.type(RecordTest.page(q), "Kid One");
        RecordTest.type(RecordTest.go(q, "Child age"), "4");
        RecordTest.go(q, "School").findViewById(R.id.ln_dropdown).performClick();
        RecordTest.pick("Secondary");
        View gps = RecordTest.go(q, "Child location");
        // no live fix, but a cached one: it is stored
        new org.fenvatro.android.utils.LocationUtil(q).setLatitude(-2.5);
        new org.fenvatro.android.utils.LocationUtil(q).setLongitude(30.5);
        gps.findViewById(R.id.btn_scan).performClick();
        long record = PreferenceManager.getDefaultSharedPreferences(q).getLong(Keys.CURRENT_SUBFORM_RECORD_ID, 0);
        // Longitude is stored first: latitude -2.5 and longitude 30.5 become "30.5#-2.5".
        assertEquals("30.5#-2.5", new DBAdapter(q).getAnswer(record, "kloc"));
        // With a last known GPS fix set, the second scan uses the live fix instead of the cached
        // one.
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        gps.findViewById(R.id.btn_scan).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("36.5", ((TextView) gps.findViewById(R.id.tv_longitude)).getText().toString());
        RecordTest.go(q, "Child photo").findViewById(R.id.btn_photo).performClick();
        // The capture intent's output Uri must use the app's own provider authority.
        android.content.Intent capture = Shadows.shadowOf(q).getNextStartedActivityForResult().intent;
        android.net.Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("org.fenvatro.android.provider", output.getAuthority());
        // the screen is made anew while the camera is open; the photo still reaches its question
        q = controller(q).recreate().get();
        // The result is delivered to the recreated activity, which must still place the photo on
        // its question.
        Shadows.shadowOf(q).receiveResult(capture, android.app.Activity.RESULT_OK, new android.content.Intent());
        ShadowLooper.idleMainLooper();

        View summary = RecordTest.go(q, null);
        // The summary counts the saved child records for this parent, here one.
        assertEquals("1 child records", ((TextView) summary.findViewById(R.id.tv_info_main_next)).getText().toString());
        long child = children(q).get(0).getID();
        DBAdapter db = new DBAdapter(q);
        assertEquals("Kid One", db.getAnswer(child, "kname"));
        // The choice labelled "Secondary" is stored as its value "secondary".
        assertEquals("secondary", db.getAnswer(child, "kschool"));
        // The live fix replaced the cached one: longitude 36.5, latitude -1.5.
        assertEquals("36.5#-1.5", db.getAnswer(child, "kloc"));
        assertTrue(db.getAnswer(child, "kphoto").endsWith(".jpg"));

        // Next on the summary returns to the parent pager, which then shows the Visits subform
        // page.
        summary.findViewById(R.id.btn_sub_next).performClick();
        ShadowLooper.idleMainLooper();
        DetailQuestionActivity parent = next(q, DetailQuestionActivity.class);
        waitFor(() -> RecordTest.page(parent) != null);
        assertEquals("Visits", ((TextView) RecordTest.page(parent).findViewById(R.id.tv_subform_info)).getText().toString());
        // The parent's own answer survives the trip through the subform.
        assertEquals("Ann", new DBAdapter(parent).getAnswer(parentRecord(parent), "name"));
    }

    /** Two child records, then the list of them that the subform page's Review opens. */
    static ReviewSubformActivity twoChildrenReviewed(DetailQuestionActivity detail) throws Exception {
        addChild(detail, "Kid One");
        addChild(detail, "Kid Two");
        // Review opens only after both children are saved, so the list should hold two rows.
        RecordTest.go(detail, "Children").findViewById(R.id.btn_sub_review).performClick();
        ShadowLooper.idleMainLooper();
        ReviewSubformActivity review = next(detail, ReviewSubformActivity.class);
        waitFor(() -> ((ListView) review.findViewById(R.id.list_sub_records)).getAdapter() != null);
        return review;
    }

    @Test
    public void subformReviewHidesItsNoDataTextOnceARecordShows() throws Exception {
        DetailQuestionActivity detail = RecordTest.answerRequired(MainScreenTest.ready(), "Ann");
        RecordTest.go(detail, "Children").findViewById(R.id.btn_sub_review).performClick();
        ShadowLooper.idleMainLooper();
        ReviewSubformActivity review = next(detail, ReviewSubformActivity.class);
        // With no child saved, the review shows its no-data text.
        waitFor(() -> review.findViewById(R.id.tv_no_data).getVisibility() == View.VISIBLE);
        addChild(detail, "Kid One");
        // Pausing and resuming reloads the list after a child was added from the parent screen.
        controller(review).pause().resume();
        waitFor(() -> ((ListView) review.findViewById(R.id.list_sub_records)).getAdapter() != null);
        assertEquals(View.GONE, review.findViewById(R.id.tv_no_data).getVisibility());
    }

    /** The review row that shows that name. */
    static int row(ListView list, String name) {
        // Takes the first row whose text contains the name; indexOf then finds that row's
        // position. A name in no row makes get throw NoSuchElementException.
        List<String> rows = ReviewTest.rows(list);
        return rows.indexOf(rows.stream().filter(r -> r.contains(name)).findFirst().get());
    }

    @Test
    public void subformRecordsAreReviewedAndChanged() throws Exception {
        DetailQuestionActivity detail = RecordTest.answerRequired(MainScreenTest.ready(), "Ann");
        ReviewSubformActivity review = twoChildrenReviewed(detail);
        ListView list = review.findViewById(R.id.list_sub_records);
        assertEquals(2, list.getAdapter().getCount());
        int one = row(list, "Kid One");
        // A null row view is enough here, since only the position and id are used.
        list.performItemClick(null, one, one);
        SubformAddRecordActivity open = next(review, SubformAddRecordActivity.class);
        waitFor(() -> ((ListView) open.findViewById(R.id.list_sub_records)).getAdapter() != null);
        DetailSubformQuestion q = openSubQuestion(open, 0);
        // The first question is retyped, renaming the existing child instead of adding one.
        RecordTest.type(RecordTest.page(q), "Kid Uno");
        RecordTest.go(q, null);
        assertTrue(names(q).contains("Kid Uno"));
    }

    static List<String> names(Context c) {
        List<String> names = new ArrayList<>();
        for (Attempt a : children(c)) {
            // The name is read for each child attempt under the current parent, in the order
            // getAllAttempts returns them.
            names.add(new DBAdapter(c).getAnswer(a.getID(), "kname"));
        }
        return names;
    }

    @Test
    public void discardingANewSubformRecordRemovesOnlyIt() throws Exception {
        DetailQuestionActivity detail = RecordTest.answerRequired(MainScreenTest.ready(), "Ann");
        DetailSubformQuestion q = openSubQuestion(subformButton(detail, "Children", R.id.btn_sub_add), 0);
        RecordTest.type(RecordTest.page(q), "Kid One");
        // The record exists once the add screen opens, before the summary is reached.
        long child = PreferenceManager.getDefaultSharedPreferences(q).getLong(Keys.CURRENT_SUBFORM_RECORD_ID, 0);
        // Back from the question keeps the typed answer stored.
        q.findViewById(R.id.imv_back).performClick();
        ShadowLooper.idleMainLooper();
        SubformAddRecordActivity sub = next(q, SubformAddRecordActivity.class);
        assertEquals("Kid One", new DBAdapter(q).getAnswer(child, "kname"));
        assertEquals(1, children(sub).size());
        sub.findViewById(R.id.imv_back).performClick();
        // The dialog's negative button discards the new record.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, children(sub).size());
        // Once the record is removed, its answer reads as an empty string.
        assertEquals("", new DBAdapter(sub).getAnswer(child, "kname"));
        // The parent's answer is untouched by the discard.
        assertEquals("Ann", new DBAdapter(sub).getAnswer(parentRecord(sub), "name"));
    }

    @Test
    public void subformListStoresTheTickedRecordsOnTheCurrentRecord() throws Exception {
        DetailQuestionActivity detail = RecordTest.answerRequired(MainScreenTest.ready(), "Ann");
        addChild(detail, "Kid One");
        DetailSubformQuestion visit = openSubQuestion(subformButton(detail, "Visits", R.id.btn_sub_add), 0);
        RecordTest.type(RecordTest.page(visit), "Clinic");
        // "Children seen" lists the current parent's Children records as checkable rows.
        View seen = RecordTest.go(visit, "Children seen");
        ListView kids = seen.findViewById(R.id.list_sublist_records);
        waitFor(() -> kids.getAdapter() != null);
        assertEquals(1, kids.getAdapter().getCount());
        kids.performItemClick(kids.getAdapter().getView(0, null, kids), 0, 0);
        ShadowLooper.idleMainLooper();
        kids.getAdapter().getView(0, null, kids);
        long visitRecord = PreferenceManager.getDefaultSharedPreferences(visit).getLong(Keys.CURRENT_SUBFORM_RECORD_ID, 0);
        // The ticked child's id comes from getSubRecords for the current parent.
        long kid = new DBAdapter(visit).getSubRecords(USER, 9214104912L, false, parentRecord(visit)).get(0).getID();
        // Ticked ids are stored between '#' marks: child id 7 gives "#7#".
        assertEquals("#" + kid + "#", new DBAdapter(visit).getAnswer(visitRecord, "vkids"));
        // ticked again: off
        kids.performItemClick(kids.getAdapter().getView(0, null, kids), 0, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(((android.widget.Checkable) kids.getAdapter().getView(0, null, kids).findViewById(R.id.text1)).isChecked());
        // With nothing ticked, only "#" remains.
        assertEquals("#", new DBAdapter(visit).getAnswer(visitRecord, "vkids"));
    }

    @Test
    public void uploadedRecordHoldsItsSubformRecordsButNotADeletedOne() throws Exception {
        DetailQuestionActivity detail = RecordTest.answerRequired(MainScreenTest.ready(), "Ann");
        ReviewSubformActivity review = twoChildrenReviewed(detail);
        ListView list = review.findViewById(R.id.list_sub_records);
        int two = row(list, "Kid Two");
        // The long-click listener is called directly with a null view, and its dialog's positive
        // button confirms the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, two, two);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> children(review).size() == 1);
        // Upload starts from the parent's end page.
        RecordTest.endAction(detail, R.id.tv_upload_data);
        DBAdapter db = new DBAdapter(detail);
        // The record's upload flag becomes "fenvatro_yes" once the server has it.
        waitFor(() -> "fenvatro_yes".equals(db.getAttempts(USER, FULL_FORM, true).get(0).getUpload()));
        // The first file under USER's upload folder is read, then deleted so that a later
        // listFiles()[0] does not pick it up again.
        java.io.File stored = new java.io.File(server.uploads(), USER).listFiles()[0];
        String xml = java.nio.file.Files.readString(stored.toPath());
        stored.delete();
        // The XML is passed as the failure message so that a mismatch shows the payload.
        assertTrue(xml, xml.contains("Kid One"));
        assertFalse(xml, xml.contains("Kid Two"));
    }

    @Test
    public void nextOnTheLastSubformsSummaryOpensTheEndPagePastASkippedQuestion() throws Exception {
        DetailQuestionActivity detail = RecordTest.answerRequired(MainScreenTest.ready(), "Ann");
        // Region North with district Hilltown makes Fruits irrelevant, so it leaves the pager.
        RecordTest.go(detail, "Region").findViewById(R.id.ln_dropdown).performClick();
        RecordTest.pick("North");
        RecordTest.go(detail, "District").findViewById(R.id.ln_dropdown).performClick();
        RecordTest.pick("Hilltown");
        assertFalse(RecordTest.pages(detail).contains("Fruits"));
        DetailSubformQuestion visit = openSubQuestion(subformButton(detail, "Visits", R.id.btn_sub_add), 0);
        RecordTest.type(RecordTest.page(visit), "Clinic");
        // Next on the Visits summary returns control to the parent pager.
        RecordTest.go(visit, null).findViewById(R.id.btn_sub_next).performClick();
        ShadowLooper.idleMainLooper();
        DetailQuestionActivity parent = next(visit, DetailQuestionActivity.class);
        waitFor(() -> RecordTest.page(parent) != null);
        // With Fruits skipped, the parent lands on the end page, whose notification is
        // complete_not_load.
        assertEquals(parent.getString(R.string.complete_not_load), RecordTest.notification(parent));
    }

    /**
     * Native graphics gives the rows real measured sizes, which the bottom check depends on.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void subformListShowsEachRowWhole() throws Exception {
        DetailQuestionActivity detail = RecordTest.answerRequired(MainScreenTest.ready(), "Ann");
        addChild(detail, "Kid One");
        addChild(detail, "Kid Two");
        DetailSubformQuestion visit = openSubQuestion(subformButton(detail, "Visits", R.id.btn_sub_add), 0);
        ListView kids = RecordTest.go(visit, "Children seen").findViewById(R.id.list_sublist_records);
        // Both rows must be laid out as children of the list before their positions are compared.
        waitFor(() -> kids.getAdapter() != null && kids.getChildCount() == 2);
        // The second row's bottom stays within the list's height, so neither row is cut off.
        assertTrue(kids.getChildAt(1).getBottom() <= kids.getHeight());
    }
}
