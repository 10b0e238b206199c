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
        waitFor(() -> formTitles(main).size() == 2);
        return main;
    }

    /** A finger pulling the view down from its top. */
    static void pullDown(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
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
        assertEquals("fenvatro_no", db.getForm(FULL_FORM).getDownloaded());
        runStartedServices();
        waitFor(() -> "fenvatro_yes".equals(db.getForm(FULL_FORM).getDownloaded())
                && "fenvatro_yes".equals(db.getForm(IBIS_FORM).getDownloaded()));
        assertFalse(db.getQuestionExtras(USER, FULL_FORM, -1).isEmpty());
        // the list reloads and the row no longer shows grey as not downloaded
        waitFor(() -> {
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
        ibis.setFav("fenvatro_yes");
        db.updateForm(ibis);
        File added = server.formFile(1234L);
        File removed = server.formFile(FULL_FORM);
        byte[] removedXml = Files.readAllBytes(removed.toPath());
        Files.writeString(added.toPath(), "<form title=\"Added form\"><model geotag=\"off\"/></form>");
        assertTrue(removed.delete());
        try {
            pullDown(main.findViewById(R.id.list_forms));
            waitFor(() -> formTitles(main).equals(Arrays.asList("Added form", "Ibis")));
            assertEquals("fenvatro_yes", db.getForm(IBIS_FORM).getFav());
        } finally {
            Files.write(removed.toPath(), removedXml);
            added.delete();
        }
    }
}
