/*
 * Robolectric tests that drive a record from the form list through the question pager to the
 * end-of-form page, then check what the record list rows and the DBAdapter store. The form list's
 * add action opens AddRecordActivity, and a tapped row opens DetailQuestionActivity, whose
 * AViewPager holds one page per question plus a final end page whose adapter item is null. The
 * static helpers must be called in user order: newRecord, then openQuestion, then go, type or pick
 * on the returned page, then endAction. The current record's ID is read from default shared
 * preferences under Keys.CURRENT_RECORD_ID and passed to DBAdapter.getAnswer. ReviewTest reuses
 * rowAnswer, and changedRecord uses ReviewTest.review.
 */
package org.fenvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import org.fenvatro.android.Objects.Keys;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.views.AViewPager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode makes Bitmap compress, decode and getPixel work on real pixels, which the
 * photo test depends on when it reads back a red pixel.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordTest extends AppTest {

    /**
     * Taps the add-record action on the "Household survey" row of the main screen and returns the
     * AddRecordActivity that was started next.
     */
    static AddRecordActivity newRecord(MainActivity main) {
        formAction(main, "Household survey", R.string.add_record);
        return next(main, AddRecordActivity.class);
    }

    /**
     * The row view is built with getView so that performItemClick has a view to pass; pos is a
     * list position, and 1 opens the "Age" question.
     */
    static DetailQuestionActivity openQuestion(AddRecordActivity add, int pos) throws Exception {
        ListView list = add.findViewById(R.id.list_records);
        View row = list.getAdapter().getView(pos, null, list);
        list.performItemClick(row, pos, pos);
        DetailQuestionActivity detail = next(add, DetailQuestionActivity.class);
        AViewPager pager = detail.findViewById(R.id.pager);
        // Both conditions are needed because page() returns null until the adapter is set and
        // until a child page matching the current item has been laid out.
        waitFor(() -> pager.getAdapter() != null && page(detail) != null);
        return detail;
    }

    /** The question of a pager position: null for the end page. */
    static org.fenvatro.android.Objects.QuestionExtra item(AViewPager pager, int position) {
        // getItem is invoked through reflection on the adapter's runtime class, so no adapter type
        // is named here; any reflection failure becomes an AssertionError and fails the test.
        try {
            return (org.fenvatro.android.Objects.QuestionExtra) pager.getAdapter().getClass()
                    .getMethod("getItem", int.class).invoke(pager.getAdapter(), position);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The page the pager shows now. */
    static View page(android.app.Activity detail) {
        AViewPager pager = detail.findViewById(R.id.pager);
        // Idling the main looper for 50 ms runs the pending layout and page-change messages before
        // the children are read.
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        if (pager.getAdapter() == null) {
            return null;
        }
        org.fenvatro.android.Objects.QuestionExtra q = item(pager, pager.getCurrentItem());
        // The pager also keeps neighbouring pages as children, so the shown page is found by
        // matching. The end page is recognised by its hidden ln_answer area, and a question page
        // by its label, falling back to tv_subform_info when tv_question is empty.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            boolean end = child.findViewById(R.id.ln_answer).getVisibility() != View.VISIBLE;
            CharSequence text = ((TextView) child.findViewById(R.id.tv_question)).getText();
            if (text.length() == 0) {
                text = ((TextView) child.findViewById(R.id.tv_subform_info)).getText();
            }
            // With a null item, this accepts only an end child; otherwise it accepts a non-end
            // child whose text equals the label. For example, current item "Age" matches the child
            // whose tv_question reads "Age".
            if (q == null ? end : !end && q.getLabel().contentEquals(text)) {
                return child;
            }
        }
        return null;
    }

    /** Moves the pager page by page, as a user pages, to that question label, or to the end page for null. */
    static View go(android.app.Activity detail, String label) throws Exception {
        AViewPager pager = detail.findViewById(R.id.pager);
        for (int steps = 0; steps < 50; steps++) {
            int target = -1;
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                org.fenvatro.android.Objects.QuestionExtra q = item(pager, i);
                if (q == null ? label == null : q.getLabel().equals(label)) {
                    target = i;
                }
            }
            if (target < 0) {
                throw new AssertionError("no page " + label);
            }
            // Once the current item is the target, the loop waits for that page's view, because
            // page() can still be null right after a move.
            if (target == pager.getCurrentItem()) {
                waitFor(() -> page(detail) != null);
                return page(detail);
            }
            // The pager moves one position at a time without smooth scrolling, in the direction of
            // the target, and then idles so that the page change settles before the next rescan.
            pager.setCurrentItem(pager.getCurrentItem() + (pager.getCurrentItem() < target ? 1 : -1), false);
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("did not reach " + label);
    }

    /**
     * This reads the shown page's question text and fails with an exception when page() finds no
     * page.
     */
    static String label(android.app.Activity detail) {
        return ((TextView) page(detail).findViewById(R.id.tv_question)).getText().toString();
    }

    /**
     * Idling after setText lets any work posted in reaction to the text change finish before the
     * caller checks the results.
     */
    static void type(View page, String text) {
        ((EditText) page.findViewById(R.id.edit_answer)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Row titles end in " - " plus the question label. The method returns the answer text of the
     * first matching row, or null when no row matches; shown() relies on null to mean the question
     * is not listed.
     */
    static String rowAnswer(AddRecordActivity add, String label) {
        ListView list = add.findViewById(R.id.list_records);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tv_title)).getText().toString().endsWith(" - " + label)) {
                return ((TextView) row.findViewById(R.id.tv_answer)).getText().toString();
            }
        }
        return null;
    }

    /** Picks the option of that label in the shown list dialog. */
    static void pick(String option) {
        // Adapter items are compared with equals against the option string, so the dialog's items
        // must be the option labels themselves. The click passes a null view.
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.lst_view);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (option.equals(lv.getAdapter().getItem(i))) {
                lv.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    /**
     * This returns every item of the latest dialog's list, or an empty list while that list has no
     * adapter.
     */
    static java.util.List<Object> options() {
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.lst_view);
        java.util.List<Object> all = new java.util.ArrayList<>();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            all.add(lv.getAdapter().getItem(i));
        }
        return all;
    }

    /** Answers what a complete record needs: name, age (constrained) and sex. */
    static DetailQuestionActivity answerRequired(MainActivity main, String name) throws Exception {
        DetailQuestionActivity detail = openQuestion(newRecord(main), 0);
        type(page(detail), name);
        type(go(detail, "Age"), "30");
        ((android.widget.RadioGroup) go(detail, "Sex").findViewById(R.id.rdgr)).getChildAt(0).performClick();
        return detail;
    }

    /** Taps an action of the end-of-form page. */
    static void endAction(android.app.Activity detail, int id) throws Exception {
        go(detail, null).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The one screen the activity started. */
    static Intent onlyStarted(Activity activity) {
        // Taking the next started activity consumes it, and the following null check asserts that
        // no second screen was started.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        org.junit.Assert.assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        return started;
    }

    /**
     * The tests count records for USER and FULL_FORM. With completed set to false every record
     * counts, and with true only completed ones count: one incomplete record gives 1 and 0.
     */
    static long attempts(android.content.Context c, boolean completed) {
        return new DBAdapter(c).getAttempts(USER, FULL_FORM, completed).size();
    }

    /**
     * Unanswered questions read "No answer", and a subform row shows the subform's name. List
     * position 1 opens "Age".
     */
    @Test
    public void newRecordListsTheQuestionsAndOpensTheTappedOne() throws Exception {
        AddRecordActivity add = newRecord(MainScreenTest.ready());
        assertEquals("No answer", rowAnswer(add, "Your name"));
        assertEquals("child Subform", rowAnswer(add, "Children"));
        DetailQuestionActivity detail = openQuestion(add, 1);
        assertEquals("Age", label(detail));
    }

    /**
     * Even with a package named org.ibis.android installed, a text question must still show its
     * edit field.
     */
    @Test
    public void textQuestionsStayFieldsToTypeInWithTheIbisAppInstalled() throws Exception {
        android.content.pm.PackageInfo ibis = new android.content.pm.PackageInfo();
        ibis.packageName = "org.ibis.android";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(ibis);
        DetailQuestionActivity detail = openQuestion(newRecord(MainScreenTest.ready()), 0);
        assertEquals(View.VISIBLE, page(detail).findViewById(R.id.edit_answer).getVisibility());
    }

    /**
     * Answers one question of each kind, checks a computed answer and the list rows, and confirms
     * that the record counts as completed.
     */
    @Test
    public void eachQuestionTypeIsAnsweredStoredAndListed() throws Exception {
        MainActivity main = MainScreenTest.ready();
        DetailQuestionActivity detail = openQuestion(newRecord(main), 0);
        type(page(detail), "Ann Lee");
        type(go(detail, "Age"), "34");
        type(go(detail, "Height in metres"), "1.75");
        ((android.widget.RadioGroup) go(detail, "Sex").findViewById(R.id.rdgr)).getChildAt(1).performClick();
        go(detail, "Region").findViewById(R.id.ln_dropdown).performClick();
        pick("South");
        go(detail, "District").findViewById(R.id.ln_dropdown).performClick();
        // The District options depend on Region: after "South", "Seaport" is the only choice.
        assertEquals(java.util.List.of("Seaport"), options());
        pick("Seaport");
        android.widget.LinearLayout fruits = go(detail, "Fruits").findViewById(R.id.ln_multichoices);
        fruits.getChildAt(0).performClick();
        fruits.getChildAt(1).performClick();
        ((android.widget.DatePicker) go(detail, "Visit date").findViewById(R.id.datePicker)).updateDate(2026, 2, 14);
        View note = go(detail, "Thank you");
        assertEquals(View.GONE, note.findViewById(R.id.edit_answer).getVisibility());
        // "Twice the age" is computed from Age: 2 × 34 = 68, shown as "68.0".
        assertEquals("68.0", ((TextView) go(detail, "Twice the age").findViewById(R.id.tv_answer)).getText().toString());
        endAction(detail, R.id.tv_review);
        AddRecordActivity review = next(detail, AddRecordActivity.class);
        assertEquals("Ann Lee", rowAnswer(review, "Your name"));
        assertEquals("34", rowAnswer(review, "Age"));
        assertEquals("1.75", rowAnswer(review, "Height in metres"));
        assertEquals("Female", rowAnswer(review, "Sex"));
        assertEquals("South", rowAnswer(review, "Region"));
        assertEquals("Seaport", rowAnswer(review, "District"));
        // The two ticked choices are shown joined by "|" in the list row.
        assertEquals("Apple|Pear", rowAnswer(review, "Fruits"));
        assertTrue(rowAnswer(review, "Visit date"), rowAnswer(review, "Visit date").contains("14"));
        assertEquals("68.0", rowAnswer(review, "Twice the age"));
        assertEquals(1, attempts(main, true));
    }

    static void grant(String... permissions) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * With both providers off, a scan asks for the settings. A cached fix set through LocationUtil
     * is stored instead, and once GPS is on with a last known fix, that fix is shown and stored.
     */
    @Test
    public void gpsScanFillsTheFixOrAsksForTheSettings() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        DetailQuestionActivity detail = openQuestion(newRecord(MainScreenTest.ready()), 0);
        View gps = go(detail, "Location");
        gps.findViewById(R.id.btn_scan).performClick();
        assertEquals("SETTINGS", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // no live fix, but a cached one: it is stored
        long record = PreferenceManager.getDefaultSharedPreferences(detail).getLong(Keys.CURRENT_RECORD_ID, 0);
        new org.fenvatro.android.utils.LocationUtil(detail).setLatitude(-1.5);
        new org.fenvatro.android.utils.LocationUtil(detail).setLongitude(36.5);
        gps.findViewById(R.id.btn_scan).performClick();
        // The stored location puts longitude first, then latitude, joined by "#": 36.5 and -1.5
        // give "36.5#-1.5".
        assertEquals("36.5#-1.5", new DBAdapter(detail).getAnswer(record, "loc"));

        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-1.25);
        fix.setLongitude(36.75);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        gps.findViewById(R.id.btn_scan).performClick();
        ShadowLooper.idleMainLooper();
        // scanning again adds no location listener
        int listeners = Shadows.shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
        gps.findViewById(R.id.btn_scan).performClick();
        assertEquals(listeners, Shadows.shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals("36.75", ((TextView) gps.findViewById(R.id.tv_longitude)).getText().toString());
        assertEquals("-1.25", ((TextView) gps.findViewById(R.id.tv_latitude)).getText().toString());
        assertEquals("36.75#-1.25", new DBAdapter(detail).getAnswer(record, "loc"));
        endAction(detail, R.id.tv_review);
        // The review row labels both values: longitude 36.75 and latitude -1.25 give "Longitude:
        // 36.75: Latitude: -1.25".
        assertEquals("Longitude: 36.75: Latitude: -1.25", rowAnswer(next(detail, AddRecordActivity.class), "Location"));
    }

    /** A camera app that the user lets the app use. */
    static void installCamera() {
        // Granting camera and storage permissions, and registering an activity for
        // ACTION_IMAGE_CAPTURE, makes the capture intent resolve to this fake camera.
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    @Test
    public void photoIsTakenThroughTheCameraAndStored() throws Exception {
        installCamera();
        DetailQuestionActivity detail = openQuestion(newRecord(MainScreenTest.ready()), 0);
        View photo = go(detail, "Photo");

        photo.findViewById(R.id.btn_photo).performClick();
        Intent cancelled = Shadows.shadowOf(detail).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(detail).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertEquals(detail.getString(R.string.activity_question_image_cancelled), ShadowToast.getTextOfLatestToast());

        photo.findViewById(R.id.btn_photo).performClick();
        Intent capture = Shadows.shadowOf(detail).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("org.fenvatro.android.provider", output.getAuthority());
        // The file path for the capture is kept in preferences under Keys.CAPTURED_IMAGE_PATH,
        // inside the public Pictures folder.
        String path = PreferenceManager.getDefaultSharedPreferences(detail).getString(Keys.CAPTURED_IMAGE_PATH, null);
        assertTrue(path.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(android.graphics.Color.RED);
        // The image must exist at the path before the OK result arrives, because the activity
        // reads the picture from that file when the result comes in.
        try (FileOutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Shadows.shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, new Intent());
        android.widget.ImageView shown = photo.findViewById(R.id.imv_show);
        waitFor(() -> shown.getVisibility() == View.VISIBLE && shown.getDrawable() != null);
        // Pixel (4, 4) is the centre of the 8×8 red image, so a red value there shows that the
        // written file was decoded and displayed.
        assertEquals(android.graphics.Color.RED, ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(4, 4));
        long record = PreferenceManager.getDefaultSharedPreferences(detail).getLong(Keys.CURRENT_RECORD_ID, 0);
        assertEquals(path, new DBAdapter(detail).getAnswer(record, "photo"));
    }

    @Test
    public void skipLogicLeavesOutAndClearsIrrelevantQuestions() throws Exception {
        // Changing Sex moves the Fruits question in and out of the pager; its stored answer is
        // cleared when it leaves and the question comes back when Sex changes back.
        DetailQuestionActivity detail = answerRequired(MainScreenTest.ready(), "Ann");
        // female: Fruits follows District
        ((android.widget.RadioGroup) go(detail, "Sex").findViewById(R.id.rdgr)).getChildAt(1).performClick();
        go(detail, "Region").findViewById(R.id.ln_dropdown).performClick();
        pick("North");
        go(detail, "District").findViewById(R.id.ln_dropdown).performClick();
        pick("Hilltown");
        ((android.widget.LinearLayout) go(detail, "Fruits").findViewById(R.id.ln_multichoices)).getChildAt(0).performClick();
        long record = PreferenceManager.getDefaultSharedPreferences(detail).getLong(Keys.CURRENT_RECORD_ID, 0);
        assertEquals("apple#!&#", new DBAdapter(detail).getAnswer(record, "fruits"));
        // male: Fruits is left out and its answer cleared
        ((android.widget.RadioGroup) go(detail, "Sex").findViewById(R.id.rdgr)).getChildAt(0).performClick();
        go(detail, "District").findViewById(R.id.ln_dropdown).performClick();
        pick("Lakeside");
        // pages() is read after District is answered again, so the check sees the item list that
        // skip logic left.
        assertTrue(pages(detail).contains("District"));
        assertFalse(pages(detail).contains("Fruits"));
        // A cleared answer reads back from the DBAdapter as an empty string, not null.
        assertEquals("", new DBAdapter(detail).getAnswer(record, "fruits"));
        // female again: it comes back
        ((android.widget.RadioGroup) go(detail, "Sex").findViewById(R.id.rdgr)).getChildAt(1).performClick();
        go(detail, "District").findViewById(R.id.ln_dropdown).performClick();
        pick("Hilltown");
        assertTrue(pages(detail).contains("Fruits"));
    }

    /**
     * Every adapter item except the last is collected, since the last item is the end page and its
     * item is null.
     */
    static java.util.List<String> pages(DetailQuestionActivity detail) {
        org.fenvatro.android.adapters.AnswerPageAdapter adapter = (org.fenvatro.android.adapters.AnswerPageAdapter)
                ((AViewPager) detail.findViewById(R.id.pager)).getAdapter();
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            labels.add(adapter.getItem(i).getLabel());
        }
        return labels;
    }

    /** A finger swiping the pager towards the next page. */
    static void swipeForward(AViewPager pager) {
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int x = 280; x >= 20; x -= 20) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 20, 200, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * An empty required name blocks the swipe with the must_answer toast. An Age of "-3" is
     * blocked with the constraint's message, and "30" lets the pager reach item 2.
     */
    @Test
    public void requiredAndConstrainedQuestionsBlockPaging() throws Exception {
        DetailQuestionActivity detail = openQuestion(newRecord(MainScreenTest.ready()), 0);
        AViewPager pager = detail.findViewById(R.id.pager);
        swipeForward(pager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(ShadowToast.showedToast(detail.getString(R.string.must_answer)));
        type(page(detail), "Ann");
        swipeForward(pager);
        assertEquals(1, pager.getCurrentItem());
        type(page(detail), "-3");
        swipeForward(pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(ShadowToast.showedToast("Age must be positive"));
        type(page(detail), "30");
        swipeForward(pager);
        assertEquals(2, pager.getCurrentItem());
    }

    /**
     * Reaching the end page is what the end-of-form test expects to have saved the record by the
     * time this text is read.
     */
    static String notification(DetailQuestionActivity detail) throws Exception {
        return ((TextView) go(detail, null).findViewById(R.id.tv_notification)).getText().toString();
    }

    @Test
    public void endOfFormSavesTheRecordCompleteOrNamesWhatIsMissing() throws Exception {
        MainActivity main = MainScreenTest.ready();
        DetailQuestionActivity detail = openQuestion(newRecord(main), 0);
        type(page(detail), "Ann");
        String missing = notification(detail);
        // The missing questions are named by their 1-based places in the form: Age is 2 and Sex is
        // 4, while the unanswered Height (3) is not listed.
        assertEquals(detail.getString(R.string.not_complete_form) + " 2, 4", missing);
        assertEquals(1, attempts(main, false) - attempts(main, true));
        type(go(detail, "Age"), "30");
        ((android.widget.RadioGroup) go(detail, "Sex").findViewById(R.id.rdgr)).getChildAt(0).performClick();
        assertEquals(detail.getString(R.string.complete_not_load), notification(detail));
        assertEquals(1, attempts(main, true));
        assertEquals(1, attempts(main, false));
        // back on the end page opens the review once
        detail.onBackPressed();
        assertEquals(AddRecordActivity.class.getName(), onlyStarted(detail).getComponent().getClassName());
    }

    /**
     * Each end-page action is checked in turn. Go back lands on the last question, at count−2,
     * because the final index is the end page. Review passes the completed record's ID, add-new
     * passes no ID, and go-to-form-list opens MainActivity.
     */
    @Test
    public void endOfFormActionsDoWhatTheySay() throws Exception {
        MainActivity main = MainScreenTest.ready();
        DetailQuestionActivity detail = answerRequired(main, "Ann");
        AViewPager pager = detail.findViewById(R.id.pager);
        endAction(detail, R.id.tv_goback);
        assertEquals(pager.getAdapter().getCount() - 2, pager.getCurrentItem());

        endAction(detail, R.id.tv_review);
        Intent review = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(AddRecordActivity.class.getName(), review.getComponent().getClassName());
        long record = new DBAdapter(main).getAttempts(USER, FULL_FORM, true).get(0).getID();
        assertEquals(record, review.getLongExtra(Keys.ATTEMPT, 0));

        endAction(detail, R.id.tv_add_new_record);
        Intent another = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(AddRecordActivity.class.getName(), another.getComponent().getClassName());
        assertFalse(another.hasExtra(Keys.ATTEMPT));

        endAction(detail, R.id.tv_gotoformlist);
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // a record sent before does not count in the upload's progress
        DBAdapter db = new DBAdapter(main);
        // The older record is marked as already uploaded with "fenvatro_yes", the same marking
        // that ReviewTest shows as "Sent", so only the new record should reach the server.
        long old = seedRecord(main, FULL_FORM, true, "Old");
        db.updateAtempt(USER, FULL_FORM, old, old, "fenvatro_yes", 0, "fenvatro_yes", 0);
        endAction(detail, R.id.tv_upload_data);
        waitFor(() -> "fenvatro_yes".equals(db.getAttempt(record).getUpload()));
        waitFor(() -> detail.getString(R.string.upload_success).equals(notification(detail)));
        // The server's upload folder for USER must hold exactly one file, and it must contain the
        // name just answered. The file is removed after the check.
        java.io.File[] stored = new java.io.File(server.uploads(), USER).listFiles();
        assertEquals(1, stored.length);
        assertTrue(java.nio.file.Files.readString(stored[0].toPath()).contains("<name>Ann</name>"));
        stored[0].delete();
    }

    /** A saved record opened from the review list, changed to "Bob" and left: it asks to save or discard. */
    static AddRecordActivity changedRecord(MainActivity main) throws Exception {
        go(answerRequired(main, "Ann"), null);
        ReviewActivity list = ReviewTest.review(main);
        waitFor(() -> ((ListView) list.findViewById(R.id.list_records)).getAdapter() != null);
        ListView records = list.findViewById(R.id.list_records);
        // The row with the largest ID is taken as the newest record, the same rule that storedName
        // uses.
        int newest = 0;
        for (int i = 0; i < records.getAdapter().getCount(); i++) {
            if (((org.fenvatro.android.Objects.Attempt) records.getAdapter().getItem(i)).getID()
                    > ((org.fenvatro.android.Objects.Attempt) records.getAdapter().getItem(newest)).getID()) {
                newest = i;
            }
        }
        records.performItemClick(null, newest, newest);
        AddRecordActivity review = next(list, AddRecordActivity.class);
        DetailQuestionActivity edit = openQuestion(review, 0);
        type(page(edit), "Bob");
        edit.findViewById(R.id.imv_back).performClick();
        waitFor(() -> Shadows.shadowOf(edit).peekNextStartedActivity() != null);
        // Robolectric does not launch started activities by itself, so the screen started by the
        // detail back press is started here from its intent.
        AddRecordActivity back = start(AddRecordActivity.class, onlyStarted(edit));
        back.findViewById(R.id.imv_back).performClick();
        return back;
    }

    /** The name stored on the newest record. */
    static String storedName(android.content.Context c) {
        DBAdapter db = new DBAdapter(c);
        long newest = 0;
        for (org.fenvatro.android.Objects.Attempt a : db.getAttempts(USER, FULL_FORM, false)) {
            newest = Math.max(newest, a.getID());
        }
        return db.getAnswer(newest, "name");
    }

    /**
     * The positive button keeps "Bob". The negative button on a second changed record keeps "Ann"
     * and leaves two records in all.
     */
    @Test
    public void leavingAChangedRecordSavesOrDiscards() throws Exception {
        MainActivity main = MainScreenTest.ready();
        AddRecordActivity left = changedRecord(main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Bob", storedName(main));

        MainActivity again = next(left, MainActivity.class);
        // The test waits until the new main screen lists two forms, then repeats the change on it.
        waitFor(() -> formTitles(again).size() == 2);
        changedRecord(again);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, attempts(main, false));
        assertEquals("Ann", storedName(main));
    }

    /** A form whose questions are relevant on text comparisons and "or", served for one test. */
    static final long WATER_FORM = 9214104920L;
    /**
     * Look, Code, Town and Fruit drive six text questions through =, !=, numeric equality, and
     * "or" written in both orders.
     */
    static final String WATER_XML = """
            <form title="Water check">
              <model geotag="off">
                <bind id="look" nodeset="/data/look" type="radio"/>
                <bind id="code" nodeset="/data/code" type="xsd:integer"/>
                <bind id="town" nodeset="/data/town" type="dropdown"/>
                <bind id="fruit" nodeset="/data/fruit" type="dropdown"/>
                <bind id="q1" nodeset="/data/q1" type="xsd:string" relevant="/data/look = 'murky'"/>
                <bind id="q2" nodeset="/data/q2" type="xsd:string" relevant="/data/look != 'clear'"/>
                <bind id="q3" nodeset="/data/q3" type="xsd:string" relevant="/data/code = 1 or /data/code = 2"/>
                <bind id="q4" nodeset="/data/q4" type="xsd:string" relevant="/data/code = 2 or /data/code = 1"/>
                <bind id="q5" nodeset="/data/q5" type="xsd:string" relevant="/data/town = 'north'"/>
                <bind id="q6" nodeset="/data/q6" type="xsd:string" relevant="/data/fruit = 'orange'"/>
              </model>
              <select1 bind="look"><label>Look</label>
                <item><label>Clear</label><value>clear</value></item>
                <item><label>Murky</label><value>murky</value></item></select1>
              <input bind="code"><label>Code</label></input>
              <select1 bind="town"><label>Town</label>
                <item><label>North</label><value>north</value></item>
                <item><label>South</label><value>south</value></item></select1>
              <select1 bind="fruit"><label>Fruit</label>
                <item><label>Apple</label><value>apple</value></item>
                <item><label>Orange</label><value>orange</value></item></select1>
              <input bind="q1"><label>Is murky</label></input>
              <input bind="q2"><label>Not clear</label></input>
              <input bind="q3"><label>Code one or two</label></input>
              <input bind="q4"><label>Code two or one</label></input>
              <input bind="q5"><label>In the north</label></input>
              <input bind="q6"><label>Orange picked</label></input>
            </form>
            """;
    /**
     * These are the labels of the six dependent questions, in form order; shown() reports which of
     * them appear.
     */
    static final java.util.List<String> RELEVANT = java.util.List.of(
            "Is murky", "Not clear", "Code one or two", "Code two or one", "In the north", "Orange picked");

    /** Answers the water check's look, code, town and fruit, then lists what the pager and the "hide skipped" list show. */
    static java.util.List<java.util.List<String>> shown(DetailQuestionActivity detail, int look, String code, String town, String fruit) throws Exception {
        ((android.widget.RadioGroup) go(detail, "Look").findViewById(R.id.rdgr)).getChildAt(look).performClick();
        type(go(detail, "Code"), code);
        go(detail, "Town").findViewById(R.id.ln_dropdown).performClick();
        pick(town);
        go(detail, "Fruit").findViewById(R.id.ln_dropdown).performClick();
        pick(fruit);
        java.util.List<String> inList = new java.util.ArrayList<>();
        endAction(detail, R.id.tv_review);
        AddRecordActivity review = next(detail, AddRecordActivity.class);
        for (String label : RELEVANT) {
            if (rowAnswer(review, label) != null) {
                inList.add(label);
            }
        }
        // retainAll drops the driving questions, such as Look and Code, from the pager labels and
        // keeps their order.
        java.util.List<String> inPager = new java.util.ArrayList<>(pages(detail));
        inPager.retainAll(RELEVANT);
        return java.util.List.of(inPager, inList);
    }

    /**
     * The form file is written to the server before login so that the form list includes it.
     * Services are run so the download finishes, and hide-skip is switched on so the review list
     * leaves out skipped questions. The finally block removes the file even when a check fails.
     */
    @Test
    public void textComparisonsAndOrDecideRelevanceInThePagerAndTheList() throws Exception {
        java.io.File form = server.formFile(WATER_FORM);
        java.nio.file.Files.writeString(form.toPath(), WATER_XML);
        try {
            MainActivity main = login();
            waitFor(() -> formTitles(main).size() == 3);
            runStartedServices();
            // The form counts as downloaded once its stored downloaded flag reads "fenvatro_yes".
            waitFor(() -> "fenvatro_yes".equals(new DBAdapter(main).getForm(WATER_FORM).getDownloaded()));
            new org.fenvatro.android.controls.SaveControl(main).setHideSkip(true);
            formAction(main, "Water check", R.string.add_record);
            DetailQuestionActivity detail = openQuestion(next(main, AddRecordActivity.class), 0);
            assertEquals(java.util.List.of(RELEVANT, RELEVANT), shown(detail, 1, "1", "North", "Orange"));
            java.util.List<String> none = java.util.List.of();
            assertEquals(java.util.List.of(none, none), shown(detail, 0, "3", "South", "Apple"));
        } finally {
            form.delete();
        }
    }
}
