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

import org.fenvatro.android.views.AViewPager;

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
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        return null;
    }

    static String label(DetailQuestionActivity detail) {
        return ((TextView) page(detail).findViewById(R.id.tv_question)).getText().toString();
    }

    @Test
    public void explore() throws Exception {
        MainActivity main = MainScreenTest.ready();
        AddRecordActivity add = newRecord(main);
        ListView list = add.findViewById(R.id.list_records);
        for (org.fenvatro.android.Objects.QuestionExtra q : new org.fenvatro.android.adapters.DBAdapter(add).getQuestionExtras(USER, FULL_FORM, -1)) System.out.println("Q " + q.getID() + " " + q.getType() + " lvl=" + q.getLevel() + " " + q.getLabel()+ " sub=" + q.getSubform_id());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("ROW " + ((TextView) row.findViewById(R.id.tv_title)).getText() + " | " + ((TextView) row.findViewById(R.id.tv_answer)).getText());
        }
        Start.screenshot(add, "target/record.png");
        DetailQuestionActivity detail = openQuestion(add, 0);
        System.out.println("PAGE " + label(detail));
        ((EditText) page(detail).findViewById(R.id.edit_answer)).setText("Ann Lee");
        ShadowLooper.idleMainLooper();
        Start.screenshot(detail, "target/question.png");
        AViewPager pager = detail.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        System.out.println("PAGE " + label(detail));
    }
}
