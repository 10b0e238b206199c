/*
 * Tests the review screen for FULL_FORM, opened with FORM_ID and FORM_TITLE extras. They check
 * that each seeded record is listed with its state and answer preview, that a tapped row opens
 * AddRecordActivity for that record's ID, and that confirming a long press deletes a record and
 * restarts the screen with one row fewer.
 */
package org.fenvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.adapters.DBAdapter;

public class ReviewTest extends AppTest {

    /** The form's review screen, as the form list's Review action opens it, with its list loaded. */
    static ReviewActivity review(MainActivity main) throws Exception {
        Intent intent = new Intent(main, ReviewActivity.class);
        intent.putExtra("FORM_ID", FULL_FORM);
        intent.putExtra("FORM_TITLE", "Household survey");
        ReviewActivity review = start(ReviewActivity.class, intent);
        waitFor(() -> ((ListView) review.findViewById(R.id.list_records)).getAdapter() != null);
        return review;
    }

    /** Each row's state and answer preview. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_answer)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.preview_answers)).getText());
        }
        return rows;
    }

    @Test
    public void reviewListsEachRecordWithItsStateAndOpensIt() throws Exception {
        MainActivity main = MainScreenTest.ready();
        DBAdapter db = new DBAdapter(main);
        long incomplete = seedRecord(main, FULL_FORM, false, "Ann");
        long sent = seedRecord(main, FULL_FORM, true, "Bob");
        Attempt a = db.getAttempt(sent);
        // Bob's record keeps its time and is marked with "fenvatro_yes", which the row shows as
        // "Sent". Cid stays completed but is shown as "Not sent".
        db.updateAtempt(USER, FULL_FORM, sent, a.getTime(), "fenvatro_yes", 0, "fenvatro_yes", 0);
        seedRecord(main, FULL_FORM, true, "Cid");
        ReviewActivity review = review(main);
        ListView list = review.findViewById(R.id.list_records);
        List<String> rows = rows(list);
        assertEquals(3, rows.size());
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("Incomplete") && r.contains("Ann")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("Sent") && r.contains("Bob")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("Not sent") && r.contains("Cid")));
        // Ann's position is found by content, because the test does not fix the row order.
        int pos = rows.indexOf(rows.stream().filter(r -> r.contains("Ann")).findFirst().get());
        list.performItemClick(null, pos, pos);
        AddRecordActivity open = next(review, AddRecordActivity.class);
        assertEquals(incomplete, open.getIntent().getLongExtra(Keys.ATTEMPT, 0));
        assertEquals("Ann", RecordTest.rowAnswer(open, "Your name"));
    }

    @Test
    public void longPressDeletesARecord() throws Exception {
        MainActivity main = MainScreenTest.ready();
        seedRecord(main, FULL_FORM, true, "Ann");
        seedRecord(main, FULL_FORM, true, "Bob");
        ReviewActivity review = review(main);
        ListView list = review.findViewById(R.id.list_records);
        // The long-press listener is called directly for position 0 with a null view. Only the
        // counts are checked, not which record was removed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the delete finishes this screen and starts a new ReviewActivity, whose list
        // is then reloaded.
        waitFor(review::isFinishing);
        ReviewActivity again = next(review, ReviewActivity.class);
        waitFor(() -> ((ListView) again.findViewById(R.id.list_records)).getAdapter() != null);
        assertEquals(1, rows(again.findViewById(R.id.list_records)).size());
        // The count with completed set to false covers every record of the form, so exactly one of
        // the two seeded records must remain.
        assertEquals(1, new DBAdapter(main).getAttempts(USER, FULL_FORM, false).size());
    }
}
