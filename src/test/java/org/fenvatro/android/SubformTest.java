package org.fenvatro.android;

import static org.junit.Assert.assertEquals;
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
        RecordTest.go(detail, subform).findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        SubformAddRecordActivity sub = next(detail, SubformAddRecordActivity.class);
        waitFor(() -> ((ListView) sub.findViewById(R.id.list_sub_records)).getAdapter() != null);
        return sub;
    }

    static DetailSubformQuestion openSubQuestion(SubformAddRecordActivity sub, int pos) throws Exception {
        ListView list = sub.findViewById(R.id.list_sub_records);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        DetailSubformQuestion q = next(sub, DetailSubformQuestion.class);
        AViewPager pager = q.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null && RecordTest.page(q) != null);
        return q;
    }

    /** A new child record named so, saved by reaching the subform's summary page. */
    static DetailSubformQuestion addChild(DetailQuestionActivity detail, String name) throws Exception {
        DetailSubformQuestion q = openSubQuestion(subformButton(detail, "Children", R.id.btn_sub_add), 0);
        RecordTest.type(RecordTest.page(q), name);
        RecordTest.go(q, null);
        return q;
    }

    static long parentRecord(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getLong(Keys.CURRENT_RECORD_ID, 0);
    }

    static List<Attempt> children(Context c) {
        return new DBAdapter(c).getAllAttempts(USER, parentRecord(c), false);
    }

    @Test
    public void subformRecordIsAnsweredCountedAndLeadsBackToTheParent() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-1.5);
        fix.setLongitude(36.5);
        fix.setTime(System.currentTimeMillis());
        RecordTest.installCamera();
        DetailQuestionActivity detail = RecordTest.answerRequired(MainScreenTest.ready(), "Ann");
        DetailSubformQuestion q = openSubQuestion(subformButton(detail, "Children", R.id.btn_sub_add), 0);
        RecordTest.type(RecordTest.page(q), "Kid One");
        RecordTest.type(RecordTest.go(q, "Child age"), "4");
        RecordTest.go(q, "School").findViewById(R.id.ln_dropdown).performClick();
        RecordTest.pick("Secondary");
        View gps = RecordTest.go(q, "Child location");
        Shadows.shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        gps.findViewById(R.id.btn_scan).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("36.5", ((TextView) gps.findViewById(R.id.tv_longitude)).getText().toString());
        RecordTest.go(q, "Child photo").findViewById(R.id.btn_photo).performClick();
        android.net.Uri output = Shadows.shadowOf(q).getNextStartedActivityForResult().intent
                .getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("org.fenvatro.android.provider", output.getAuthority());

        View summary = RecordTest.go(q, null);
        assertEquals("1 child records", ((TextView) summary.findViewById(R.id.tv_info_main_next)).getText().toString());
        long child = children(q).get(0).getID();
        DBAdapter db = new DBAdapter(q);
        assertEquals("Kid One", db.getAnswer(child, "kname"));
        assertEquals("secondary", db.getAnswer(child, "kschool"));
        assertEquals("36.5#-1.5", db.getAnswer(child, "kloc"));

        summary.findViewById(R.id.btn_sub_next).performClick();
        ShadowLooper.idleMainLooper();
        DetailQuestionActivity parent = next(q, DetailQuestionActivity.class);
        waitFor(() -> RecordTest.page(parent) != null);
        assertEquals("Visits", ((TextView) RecordTest.page(parent).findViewById(R.id.tv_subform_info)).getText().toString());
        assertEquals("Ann", new DBAdapter(parent).getAnswer(parentRecord(parent), "name"));
    }
}
