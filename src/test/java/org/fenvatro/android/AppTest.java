package org.fenvatro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import surveyserver.SurveyServer;

/**
 * Base of the app's tests: the survey server stand-in runs on a free local port with a copy of
 * its data, and the app's server setting points at it. As on Android, SAX parsing is
 * namespace-aware.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String USER = "demo", PASSWORD = "demo123";
    /**
     * These ids must be forms present in stubs/server/data.
     */
    public static final long FULL_FORM = 9214104901L, IBIS_FORM = 9214108603L;
    protected static SurveyServer server;
    protected static File serverData;

    static {
        // Set before any test builds a parser. SAXParserFactory.newInstance reads this property
        // when it is called.
        System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSaxParserFactory.class.getName());
    }

    /** A device: storage mounted with the public folders inside it, location allowed. */
    @Before
    public void mountStorage() {
        // Location is granted so screens that need it go on without a permission dialog.
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The public folders lie under the mounted root, so the Pictures album folder is writable.
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(
                android.os.Environment.getExternalStorageDirectory().toPath());
    }

    /** One process a test: the app's cached preferences start anew, as after a restart. */
    @Before
    public void restartProcess() throws ReflectiveOperationException {
        // The field is found by name. Renaming it in Preference breaks every test. Each test gets
        // a new application, so a cached object would hold the previous test's preferences.
        java.lang.reflect.Field cached = org.fenvatro.android.utils.Preference.class.getDeclaredField("sharedPreferences");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @Before
    public void startServer() throws IOException {
        // Started once per JVM and shared by all tests. The data is copied once, so changes a test
        // makes stay for later tests.
        if (server == null) {
            serverData = Files.createTempDirectory("survey-server").toFile();
            copy(new File("stubs/server/data").toPath(), serverData.toPath());
            // Port 0 lets the system pick a free port.
            server = new SurveyServer(serverData, 0);
            server.start();
            System.setProperty("fenvatro.server", server.address());
        }
    }

    /**
     * Lets the background work a test started finish within that test, so that its results do
     * not reach the next test's main looper, where its screens and database are gone.
     */
    @org.junit.After
    public void finishBackgroundWork() throws Exception {
        // The cast holds because Android's AsyncTask pool is a ThreadPoolExecutor.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 5000;
        // The main looper idles at least once even when no task is active. The wait ends after at
        // most 5 s.
        do {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        } while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end);
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // The relative path goes through a string, so paths of different file systems
                // resolve. The root itself maps to the target folder.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, letting background work finish. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 s. The looper idles before each check, so results already
        // posted are seen.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Keeps every activity started through start for the JVM's life. controller gives null for any
     * other activity.
     */
    static final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, resume and visible, and idle then runs the work they posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The controller that drives an activity through its life, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T activity) {
        return (ActivityController<T>) controllers.get(activity);
    }

    /** Logs in through the login screen and gives the main screen it opens. */
    public static MainActivity login() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((android.widget.EditText) login.findViewById(R.id.edt_idlogin)).setText(USER);
        ((android.widget.EditText) login.findViewById(R.id.edt_pass)).setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishes only when login succeeds. Wrong credentials end in the 20 s
        // timeout.
        waitFor(login::isFinishing);
        return next(login, MainActivity.class);
    }

    /** The form list that the main screen shows now: the All or the Favourites tab's. */
    public static android.widget.ListView formList(MainActivity main) {
        android.view.View list = main.findViewById(R.id.list_forms);
        // The layout may wrap the list in a pull-to-refresh view. The rows are in the list inside
        // it.
        if (list instanceof com.handmark.pulltorefresh.library.PullToRefreshListView) {
            return ((com.handmark.pulltorefresh.library.PullToRefreshListView) list).getRefreshableView();
        }
        return (android.widget.ListView) list;
    }

    /** The titles of the forms the main screen lists now. */
    public static java.util.List<String> formTitles(MainActivity main) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        android.widget.ListView list = formList(main);
        android.widget.ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that are not forms, such as headers, are skipped.
            if (item instanceof org.fenvatro.android.Objects.Form) {
                titles.add(((org.fenvatro.android.Objects.Form) item).getTitle());
            }
        }
        return titles;
    }

    /** The row of the form list that shows the given title. */
    public static android.view.View formRow(MainActivity main, String title) {
        android.widget.ListView list = formList(main);
        // Only rows laid out as children are searched. A row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView t = list.getChildAt(i).findViewById(R.id.form_title);
            if (t != null && title.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The shown action popup's row of that title. */
    public static android.widget.TextView popupItem(String title) {
        // The latest popup is the one the last tap opened. Its content is QuickAction's track of
        // TextView rows.
        android.view.ViewGroup track = (android.view.ViewGroup) Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        for (int i = 0; i < track.getChildCount(); i++) {
            android.widget.TextView item = (android.widget.TextView) track.getChildAt(i);
            if (title.contentEquals(item.getText())) {
                return item;
            }
        }
        return null;
    }

    /** Taps a form row, then the action of that title in its popup. */
    public static void formAction(MainActivity main, String form, int action) {
        formRow(main, form).performClick();
        // If no action has that title, popupItem gives null and this throws.
        popupItem(main.getString(action)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A record of the form stored as the record screens store it. */
    public static long seedRecord(android.content.Context context, long formId, boolean completed, String name) {
        org.fenvatro.android.adapters.DBAdapter db = new org.fenvatro.android.adapters.DBAdapter(context);
        // A random part of up to 1,000,000 keeps ids made in the same millisecond apart. The same
        // value goes into the three later arguments.
        long id = System.currentTimeMillis() + (long) (Math.random() * 1000000);
        db.createAttempt(USER, formId, id, 0, completed ? "fenvatro_yes" : "fenvatro_no", id, id, id);
        // One answer, to the question named "name".
        db.createAnswer(id, "name", name, formId, 0, "");
        return id;
    }

    /** Runs the services that the app started, as Android would: one instance of each. */
    public static void runStartedServices() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> running = new java.util.HashMap<>();
        Intent intent;
        int id = 1;
        // Services started while the loop runs are picked up too, since the queue is read again
        // each turn.
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            try {
                // One instance per class, created once. Each intent gets startCommand with start
                // ids counting up from 1.
                if (!running.containsKey(name)) {
                    running.put(name, Robolectric.buildService(
                            Class.forName(name).asSubclass(android.app.Service.class), intent).create());
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.get(name).withIntent(intent).startCommand(0, id++);
        }
    }

    /** The activity started last, started in turn; it must be of the given type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // the newest comes first; the older ones are dropped
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        // The rest of the queue is drained, so a later call does not pick up stale intents.
        while (Shadows.shadowOf(from).getNextStartedActivity() != null) {
        }
        // An intent without a component fails here too.
        if (intent == null || intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        }
        // Started through start, so controller works for the new activity.
        return start(type, intent);
    }
}
