package org.fenvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.views.AViewPager;
import org.robolectric.shadows.ShadowDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordTest extends AppTest {

    static AddRecordActivity newRecord(MainActivity main) {
        formAction(main, "Household survey", R.string.add_record);
        return next(main, AddRecordActivity.class);
    }

    static DetailQuestionActivity openQuestion(AddRecordActivity add, int pos) throws Exception {
        ListView list = add.findViewById(R.id.list_records);
        View row = list.getAdapter().getView(pos, null, list);
        list.performItemClick(row, pos, pos);
        DetailQuestionActivity detail = next(add, DetailQuestionActivity.class);
        AViewPager pager = detail.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null && page(detail) != null);
        return detail;
    }

    /** The page the pager shows now. */
    static View page(DetailQuestionActivity detail) {
        AViewPager pager = detail.findViewById(R.id.pager);
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        org.fenvatro.android.adapters.AnswerPageAdapter adapter =
                (org.fenvatro.android.adapters.AnswerPageAdapter) pager.getAdapter();
        org.fenvatro.android.Objects.QuestionExtra q = adapter.getItem(pager.getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            boolean end = child.findViewById(R.id.ln_upload).getVisibility() == View.VISIBLE;
            CharSequence text = ((TextView) child.findViewById(R.id.tv_question)).getText();
            if (q == null ? end : !end && q.getLabel().contentEquals(text)) {
                return child;
            }
        }
        return null;
    }

    /** Moves the pager to the page of that question label, or to the end page for null. */
    static View go(DetailQuestionActivity detail, String label) throws Exception {
        AViewPager pager = detail.findViewById(R.id.pager);
        org.fenvatro.android.adapters.AnswerPageAdapter adapter =
                (org.fenvatro.android.adapters.AnswerPageAdapter) pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            org.fenvatro.android.Objects.QuestionExtra q = adapter.getItem(i);
            if (q == null ? label == null : q.getLabel().equals(label)) {
                pager.setCurrentItem(i, false);
                waitFor(() -> page(detail) != null);
                return page(detail);
            }
        }
        throw new AssertionError("no page " + label);
    }

    static String label(DetailQuestionActivity detail) {
        return ((TextView) page(detail).findViewById(R.id.tv_question)).getText().toString();
    }

    static void type(View page, String text) {
        ((EditText) page.findViewById(R.id.edit_answer)).setText(text);
        ShadowLooper.idleMainLooper();
    }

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

    static java.util.List<Object> options() {
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.lst_view);
        java.util.List<Object> all = new java.util.ArrayList<>();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            all.add(lv.getAdapter().getItem(i));
        }
        return all;
    }

    /** Answers the required questions of a new record: name and sex. */
    static DetailQuestionActivity answerRequired(MainActivity main, String name) throws Exception {
        DetailQuestionActivity detail = openQuestion(newRecord(main), 0);
        type(page(detail), name);
        ((android.widget.RadioGroup) go(detail, "Sex").findViewById(R.id.rdgr)).getChildAt(0).performClick();
        return detail;
    }

    /** Taps an action of the end-of-form page. */
    static void endAction(DetailQuestionActivity detail, int id) throws Exception {
        go(detail, null).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static long attempts(android.content.Context c, boolean completed) {
        return new DBAdapter(c).getAttempts(USER, FULL_FORM, completed).size();
    }

    @Test
    public void newRecordListsTheQuestionsAndOpensTheTappedOne() throws Exception {
        AddRecordActivity add = newRecord(MainScreenTest.ready());
        assertEquals("No answer", rowAnswer(add, "Your name"));
        assertEquals("child Subform", rowAnswer(add, "Children"));
        DetailQuestionActivity detail = openQuestion(add, 1);
        assertEquals("Age", label(detail));
    }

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
        assertEquals(java.util.List.of("Seaport"), options());
        pick("Seaport");
        android.widget.LinearLayout fruits = go(detail, "Fruits").findViewById(R.id.ln_multichoices);
        fruits.getChildAt(0).performClick();
        fruits.getChildAt(1).performClick();
        ((android.widget.DatePicker) go(detail, "Visit date").findViewById(R.id.datePicker)).updateDate(2026, 2, 14);
        View note = go(detail, "Thank you");
        assertEquals(View.GONE, note.findViewById(R.id.edit_answer).getVisibility());
        assertEquals("68.0", ((TextView) go(detail, "Twice the age").findViewById(R.id.tv_answer)).getText().toString());
        endAction(detail, R.id.tv_review);
        AddRecordActivity review = next(detail, AddRecordActivity.class);
        assertEquals("Ann Lee", rowAnswer(review, "Your name"));
        assertEquals("34", rowAnswer(review, "Age"));
        assertEquals("1.75", rowAnswer(review, "Height in metres"));
        assertEquals("Female", rowAnswer(review, "Sex"));
        assertEquals("South", rowAnswer(review, "Region"));
        assertEquals("Seaport", rowAnswer(review, "District"));
        assertEquals("Apple|Pear", rowAnswer(review, "Fruits"));
        assertTrue(rowAnswer(review, "Visit date"), rowAnswer(review, "Visit date").contains("14"));
        assertEquals("68.0", rowAnswer(review, "Twice the age"));
        assertEquals(1, attempts(main, true));
    }
}
