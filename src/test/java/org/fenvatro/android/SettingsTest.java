/*
 * Drives the settings screens from the main screen. Each test opens settings through the main
 * screen's button, taps rows by their visible label, and follows each started activity with next.
 * It then checks what the screen shows and what SaveControl, the database or the test server hold.
 * settings, tap and find are the shared helpers, and tap depends on find's depth-first search for
 * a TextView with exactly that text. A setting that is changed is read back through SaveControl
 * and through a newly started screen, so a value kept only in one activity's views would fail.
 */
package org.fenvatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.fenvatro.android.Objects.Form;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.utils.RegisterMyReciever;
import org.fenvatro.android.views.ATurnButton;

/**
 * Builds on AppTest: start, next, controller, waitFor, seedRecord, formTitles, server, USER,
 * FULL_FORM and IBIS_FORM are inherited from it.
 */
public class SettingsTest extends AppTest {

    /** The settings screen, opened from the main screen's settings button. */
    static SettingActivity settings(MainActivity main) {
        main.findViewById(R.id.btn).performClick();
        // Idling one second lets the click's posted work run before the started intent is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // peekNextStartedActivityForResult leaves the intent queued, so next below can still take
        // the same SettingActivity launch. The launch must be for a result and carry FROM_MAIN set
        // to true.
        Intent intent = Shadows.shadowOf(main).peekNextStartedActivityForResult().intent;
        assertTrue(intent.getBooleanExtra("FROM_MAIN", false));
        return next(main, SettingActivity.class);
    }

    /** The view whose onClick names that handler, tapped. */
    static void tap(android.app.Activity activity, String label) {
        // Takes the first TextView, in depth-first order, whose text equals the label, then clicks
        // its direct parent, so the label must sit straight inside the clickable row. A label
        // found nowhere makes find return null, and getParent then throws NullPointerException.
        View row = find(activity.getWindow().getDecorView(), label);
        ((View) row.getParent()).performClick();
        // Running the posted work records any activity that the click starts before a caller uses
        // next.
        ShadowLooper.idleMainLooper();
    }

    static View find(View v, String text) {
        // contentEquals compares characters only, so a styled CharSequence still matches a plain
        // label with the same characters.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // Children are searched in index order and the first match is returned at once; null comes
        // back only when no descendant matches.
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void settingsOpenFromTheMainScreenAndGoBack() throws Exception {
        start(SplashActivity.class, new Intent());
        // Two seconds of idle time let the splash screen's delayed work finish before the main
        // screen is prepared.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SettingActivity settings = settings(MainScreenTest.ready());
        // The name row is the loged_as string followed directly by USER, with no separator added.
        assertEquals(settings.getString(R.string.loged_as) + USER,
                ((TextView) settings.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("English", ((TextView) settings.findViewById(R.id.language_indicator)).getText().toString());
        settings.onBackPressed();
        // Back press is followed by a second of idling so that the finish call has run before
        // isFinishing is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void autoUploadSwitchIsKept() throws Exception {
        SettingActivity settings = settings(MainScreenTest.ready());
        ATurnButton turn = settings.findViewById(R.id.ic_auto_upload);
        // The switch starts off in a fresh state.
        assertFalse(turn.isOn());
        turn.performClick();
        // The click stores the choice at once, so a new SaveControl sees it without the screen
        // being left.
        assertTrue(new SaveControl(settings).isAutoupload());
        // A second SettingActivity shows on only if the value was stored, not held in the first
        // screen's button.
        SettingActivity again = start(SettingActivity.class, new Intent());
        assertTrue(((ATurnButton) again.findViewById(R.id.ic_auto_upload)).isOn());
        ((ATurnButton) again.findViewById(R.id.ic_auto_upload)).performClick();
        // Read through a SaveControl on the first activity, the value still reflects the click
        // made on the second screen.
        assertFalse(new SaveControl(settings).isAutoupload());
    }

    @Test
    public void formOrderIsChosenNamedAndFollowedByBothTabs() throws Exception {
        MainActivity main = MainScreenTest.ready();
        DBAdapter db = new DBAdapter(main);
        // Both forms get fav "fenvatro_yes" and are written back, so the favourite tab lists both.
        for (long id : new long[]{FULL_FORM, IBIS_FORM}) {
            Form f = db.getForm(id);
            f.setFav("fenvatro_yes");
            db.updateForm(f);
        }
        // Ibis gets the only seeded record, which is what makes it rank first under the
        // unsent-data order.
        seedRecord(main, IBIS_FORM, true, "Ann");
        SettingActivity settings = settings(main);
        tap(settings, "Form list");
        SettingFormListActivity list = next(settings, SettingFormListActivity.class);
        // Before any choice the list shows the alphabet sort type.
        assertEquals(list.getString(R.string.alphabet), ((TextView) list.findViewById(R.id.tv_sort_type)).getText().toString());
        tap(list, "Sort by");
        SettingFormOrderActivity order = next(list, SettingFormOrderActivity.class);
        assertEquals(View.VISIBLE, order.findViewById(R.id.imv_alphabetic).getVisibility());
        // Tapping the unsent-data row moves the marker there and clears the alphabetic one.
        tap(order, order.getString(R.string.unsent_data));
        assertEquals(View.VISIBLE, order.findViewById(R.id.imv_unsent_data).getVisibility());
        assertEquals(View.INVISIBLE, order.findViewById(R.id.imv_alphabetic).getVisibility());
        // Pausing and resuming the list makes it read the stored sort again and show its label.
        controller(list).pause().resume();
        assertEquals(list.getString(R.string.unsent_data), ((TextView) list.findViewById(R.id.tv_sort_type)).getText().toString());

        MainScreenTest.reload(main);
        // Alphabetically "Household survey" comes before "Ibis", so Ibis first proves the
        // unsent-data order is used after reload.
        assertEquals(Arrays.asList("Ibis", "Household survey"), formTitles(main));
        main.findViewById(R.id.btn_favorite_form).performClick();
        ShadowLooper.idleMainLooper();
        // The favourite tab follows the same order, since both forms are favourites.
        assertEquals(Arrays.asList("Ibis", "Household survey"), formTitles(main));
    }

    @Test
    public void hideSkippedLeavesIrrelevantQuestionsOutOfTheList() throws Exception {
        MainActivity main = MainScreenTest.ready();
        // seedRecord's returned id is passed below as ATTEMPT, so the review opens exactly that
        // record.
        long record = seedRecord(main, FULL_FORM, true, "Ann");
        Intent review = new Intent(main, AddRecordActivity.class);
        review.putExtra("FORM_ID", FULL_FORM);
        review.putExtra("FORM_TITLE", "Household survey");
        review.putExtra("ATTEMPT", record);
        review.putExtra("FROM_REVIEW", true);
        AddRecordActivity shown = start(AddRecordActivity.class, review);
        // With default settings the skipped "Fruits" question is listed, with the skip text as its
        // answer.
        assertEquals(shown.getString(R.string.skip), RecordTest.rowAnswer(shown, "Fruits"));

        SettingActivity settings = settings(main);
        tap(settings, "Question list");
        SettingQuestionListActivity questions = next(settings, SettingQuestionListActivity.class);
        // atbtn toggles hide-skipped; the stored flag is read back through SaveControl.
        questions.findViewById(R.id.atbtn).performClick();
        assertTrue(new SaveControl(main).isHideSkip());
        // The same review intent on a new screen now leaves Fruits out (rowAnswer returns null)
        // but keeps answered questions.
        AddRecordActivity hidden = start(AddRecordActivity.class, review);
        assertNull(RecordTest.rowAnswer(hidden, "Fruits"));
        assertEquals("Ann", RecordTest.rowAnswer(hidden, "Your name"));
    }

    @Test
    public void aboutShowsTheNameAndVersion() throws Exception {
        SettingActivity settings = settings(MainScreenTest.ready());
        tap(settings, "About");
        AboutActivity about = next(settings, AboutActivity.class);
        assertEquals("Fenvatro", ((TextView) about.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tv_1)).getText().toString());
    }

    @Test
    public void logOutForgetsTheUserAndUnregistersTheDevice() throws Exception {
        MainActivity main = MainScreenTest.ready();
        RegisterMyReciever register = new RegisterMyReciever(main);
        // Registration finishes in the background, so the test waits until the server lists this
        // device's id under USER. getOrDefault keeps the lookup from yielding null before USER has
        // any entry.
        waitFor(() -> server.registrations.getOrDefault(USER, Set.of()).contains(register.getRegistrationId(main)));
        String id = register.getRegistrationId(main);
        SettingActivity settings = settings(main);
        tap(settings, "Log out");
        // Unregistering is also waited for, until the id leaves USER's set.
        waitFor(() -> !server.registrations.get(USER).contains(id));
        SaveControl save = new SaveControl(main);
        // Log out leaves user name and password as empty strings.
        assertEquals("", save.getUserName());
        assertEquals("", save.getPassword());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(settings.isFinishing());
        // Resuming the main screen makes it start LoginActivity, which next expects as its next
        // started screen.
        controller(main).pause().resume();
        next(main, LoginActivity.class);
    }

    @Test
    public void languageIsChosenKeptAndShownOnEveryScreen() throws Exception {
        start(SplashActivity.class, new Intent());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SettingActivity settings = settings(MainScreenTest.ready());
        tap(settings, "Language");
        ActivityLang lang = next(settings, ActivityLang.class);
        assertEquals(View.VISIBLE, lang.findViewById(R.id.lang_en).getVisibility());
        // Choosing French restarts ActivityLang, so the French screen is a new instance taken with
        // next.
        lang.findViewById(R.id.fr).performClick();
        ActivityLang french = next(lang, ActivityLang.class);
        assertEquals(View.VISIBLE, french.findViewById(R.id.lang_fr).getVisibility());
        assertEquals("Langue", ((TextView) french.findViewById(R.id.tv_title_bar)).getText().toString());
        // A newly started settings screen is already in French, and its indicator reads "French".
        SettingActivity parametres = start(SettingActivity.class, new Intent());
        assertEquals("Paramètres", ((TextView) parametres.findViewById(R.id.tv_title_bar)).getText().toString());
        assertEquals("French", ((TextView) parametres.findViewById(R.id.language_indicator)).getText().toString());
    }

    @Test
    public void savedLanguageIsAppliedWhenTheAppStartsAgain() throws Exception {
        // The language is stored before the splash screen starts, so the login button already
        // reads "Entrar".
        org.fenvatro.android.utils.Preference.setLanguage(R.id.lang_pt);
        SplashActivity splash = start(SplashActivity.class, new Intent());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        LoginActivity login = next(splash, LoginActivity.class);
        assertEquals("Entrar", ((TextView) login.findViewById(R.id.btn_login)).getText().toString());
        // an id saved by another build that names no marker image
        org.fenvatro.android.utils.Preference.setLanguage(R.id.tv_title_bar);
        // No assertion follows: the test passes if the language screen starts with this id without
        // throwing.
        start(ActivityLang.class, new Intent());
    }
}
