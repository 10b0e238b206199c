/*
 * Stores and reads the app's users, forms, form XML specs, questions, records, sub records and
 * answers through a content provider, one Uri path per table. Each method builds a Uri from
 * CONTENT_URI plus a table name, runs ContentResolver queries, inserts, updates or deletes, and
 * maps cursor rows onto Form, QuestionExtra, Attempt and Answer objects. Most rows are scoped by
 * the user name column and a form id, while answers hang off a record id and, for sub forms, also
 * a parent record id. Flag columns hold the prefixed YES, NO, ON or OFF strings, and readers turn
 * them into booleans with YES.equals. Several save methods first query for a row with the same key
 * and then choose update or insert, so the key, not the table schema, decides whether a row is
 * new.
 */
package org.fenvatro.android.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.fenvatro.android.Objects.Answer;
import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.Objects.Form;
import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.Objects.Question;
import org.fenvatro.android.Objects.QuestionExtra;
import org.fenvatro.android.R;
import org.fenvatro.android.controls.LastStatusSaveControl;
import org.fenvatro.android.multimedia.AlbumStorageDirFactory;
import org.fenvatro.android.multimedia.BaseAlbumDirFactory;
import org.fenvatro.android.multimedia.FroyoAlbumDirFactory;
import org.fenvatro.android.utils.FenvatroError;
import org.fenvatro.android.webservices.FenvatroRequest;

/**
 * Database adapter
 */

public class DBAdapter  implements Serializable
{

    public static final String AUTHORITY = "fenvaTro";
    /**
     * Prefix shared by every table and column name except COLUMN_FILTERS, and by the flag values,
     * so NO is the string fenvatro_no rather than no.
     */
    public static final String prefix = "fenvatro_";
    /**
     * Base Uri for every call here; Uri.withAppendedPath adds the table name as the path segment
     * that selects the table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * table names
     */
    public static final String TABLE_USER = prefix + "users";//user
    public static final String TABLE_FORM = prefix + "forms";//form
    public static final String TABLE_FORM_SPECS = prefix + "formXml";//form Spec
    public static final String TABLE_QUESTION = prefix + "questions";//question
    /**
     * Records, called attempts in the method names, live in fenvatro_records, which is also the
     * table name the ALTER statements below spell out literally.
     */
    public static final String TABLE_ATTEMPT = prefix + "records";//attempt
    public static final String TABLE_ANSWER = prefix + "answers";//answer
    /**
     * Temporary answers table; in this class only the dropTmp statement refers to it.
     */
    public static final String TABLE_ANSWER_TEMPT = prefix + "tmp_answers";//answer
    /**
     * Sub records sit in their own table and point to the record that owns them through
     * COLUMN_PARENT_ATTEMPT_ID.
     */
    public static final String TABLE_SUBRECORDS = prefix + "sub_records";//Sub record details
    /**
     * Created from the same context in the constructor.
     */
    private LastStatusSaveControl statusSave;

    /**
     * column names
     */
    public static final String COLUMN_ID = prefix + "id";//common, auto-incremented id.
    /**
     * COLUMN_NAME and COLUMN_TYPE both resolve to "fenvatro_type". The users table keeps the user
     * name in that column, and the questions table keeps the question type in it.
     */
    public static final String COLUMN_NAME = prefix + "type";//question
    public static final String COLUMN_TYPE = prefix + "type";//question
    public static final String COLUMN_LABEL = prefix + "label";//question
    public static final String COLUMN_HINT = prefix + "hint";//question
    public static final String COLUMN_OPTIONS = prefix + "options";//question
    public static final String COLUMN_NODESET = prefix + "nodeset";//question
    public static final String COLUMN_PRELOAD = prefix + "preload";//question
    public static final String COLUMN_PRELOAD_PARAM = prefix + "preload_pr";//question
    public static final String COLUMN_REQUIRED = prefix + "required";//question
    /**
     * Holds the question's value string, written from Question.getValue and read back into
     * QuestionExtra.setValue.
     */
    public static final String COLUMN_VALUES = prefix + "svalues";//question-- seperated values
    public static final String COLUMN_RELEVANT = prefix + "relevant";//question
    public static final String COLUMN_CALCULATE = prefix + "calculate";//question
    /**
     * Orders questions: getQuestionExtras and getAnswersPreview sort by it ascending, and
     * createQuestion stores the level its caller passes rather than one taken from the Question.
     */
    public static final String COLUMN_LEVEL = prefix + "level";//question
    /**
     * deleteSubQuestion removes questions by matching this column, not the form id column, against
     * the id it is given.
     */
    public static final String COLUMN_SUBFORMID = prefix + "subformid";//question
    /**
     * Written from Question.getSublist_id and read back with getLong into setSublist_id.
     */
    public static final String COLUMN_REF_ID = prefix + "ref_id";//question
    /**
     * This resolves to the same string as COLUMN_REF_ID, so the form spec table stores its XML
     * text in a column named "fenvatro_ref_id".
     */
    public static final String COLUMN_FORM_SPEC = prefix + "ref_id";
    /**
     * Declared integer in the questions table, but written from getKeyword and read back with
     * getString.
     */
    public static final String COLUMN_KEYWORD = prefix + "keyword";//question
    /**
     * The one column name without the prefix, so its SQL name is just filters.
     */
    public static final String COLUMN_FILTERS = "filters";//question
    public static final String COLUMN_PRESET_FILTER = prefix + "presetFilter";//question
    public static final String COLUMN_TITLE = prefix + "title";//form
    public static final String COLUMN_URL = prefix + "url";//form
    public static final String COLUMN_DOWNLOADED = prefix + "downloaded";//form
    public static final String COLUMN_GEOTAG = prefix + "geotag";//form
    /**
     * Written by updateAtempt and updateAttemptSubmit; AlterAddLastSubmit adds it to a records
     * table that lacks it.
     */
    public static final String COLUMN_LAST_SUBMIT_TIME = prefix + "lastsubmit";//attempt
    /**
     * Callers pass a user id string into this column, and queries on forms, questions, records and
     * sub records match it to keep each user's rows apart.
     */
    public static final String COLUMN_USER_NAME = prefix + "user_name";//form
    public static final String COLUMN_QID = prefix + "qid";//answer
    public static final String COLUMN_VALUE = prefix + "value";//answer
    public static final String COLUMN_FORMID = prefix + "formid";//answer
    /**
     * Its SQL name is fenvatro_record. On answers it holds the owning record id; on sub records it
     * repeats the sub record's own id.
     */
    public static final String COLUMN_ATTEMPTID = prefix + "record";//answer
    /**
     * Start time given to createAttempt; getAttempt(user, form, time) finds a record by an exact
     * match on it.
     */
    public static final String COLUMN_TIME = prefix + "time";//attempt
    /**
     * Set to NO by createForm when the server reports a newer lastmod, and to YES by reCreateForm
     * after a successful re-download.
     */
    public static final String COLUMN_UPTODATE = prefix + "uptodate";//form
    public static final String COLUMN_FAVORITE = prefix + "favorite";//form
    /**
     * Millisecond timestamp set when a form row is inserted and refreshed by updateRecentlyForm.
     */
    public static final String COLUMN_RECENTLY_USED = prefix + "recently_used";//form
    public static final String COLUMN_CONSTRAINT = prefix + "constraint";//question
    public static final String COLUMN_CONSTRAINT_MESSAGE = prefix + "constraint_msg";//question
    /**
     * Server modification time; createForm and reCreateForm compare a new value against it with a
     * strict greater-than.
     */
    public static final String COLUMN_LASTMOD = prefix + "lastmod";//form
    public static final String COLUMN_UPLOADED = prefix + "uploaded";//attempt
    /**
     * Integer priority; getUnsentAttempts(user, priority) returns records whose priority is at
     * least the given value.
     */
    public static final String COLUMN_PRIORITY = prefix + "upload_priority";//attempt
    /**
     * Holds YES or NO as text; the completed filters in this class match against YES only.
     */
    public static final String COLUMN_IS_COMPLETED = prefix + "is_completed";//attempt
    public static final String COLUMN_CASCADE = prefix + "cascade";//question
    /**
     * Links a record, a sub record or an answer to the record that owns it; on answers it lets
     * getSubformAnswers gather every sub record's answers under one parent.
     */
    public static final String COLUMN_PARENT_ATTEMPT_ID = prefix + "parent_attempt_id";//attempt
    /**
     * Written only when createAttempt inserts a new row, so later saves of the same record keep
     * the first start time.
     */
    public static final String COLUMN_START_RECORD_TIME = prefix + "startRecordTime";//attempt
    /**
     * Overwritten by every createAttempt call with the current record time passed in.
     */
    public static final String COLUMN_END_RECORD = prefix + "endrecordtime";//attempt

    /**
     * Reset to NO by updateAtempt and set to YES by updateSuccinctExport.
     */
    public static final String COLUMN_EXPORTED = prefix + "exported";//exported attempt
    /**
     * Free-text GPS stamp, written only by updateGPSStamp and read by getAttempt(Cursor).
     */
    public static final String COLUMN_GPS_STAMP = prefix + "gps_stamp";//attempt


    /**
     * constant values
     */
    public static final String NO = prefix + "no";
    /**
     * Every flag column stores one of these strings; readers compare with YES.equals, so NO, null
     * or any other text reads as false.
     */
    public static final String YES = prefix + "yes";
    /**
     * ON and OFF are the geotag values; the forms table defaults geotag to OFF.
     */
    public static final String ON = prefix + "on";
    public static final String OFF = prefix + "off";



    //about records table altering
    public static final String DATABASE_CREATE_ATTEMPT = "CREATE TABLE IF NOT EXISTS " + TABLE_ATTEMPT + " (" +
            COLUMN_ID + " long primary key, " +
            COLUMN_FORMID + " integer not null, " +
            COLUMN_USER_NAME + " text not null, " +
            COLUMN_TIME + " long not null, " +
            COLUMN_START_RECORD_TIME + " long " + ", " +
            COLUMN_END_RECORD + " long " + ", " +
            COLUMN_PRIORITY + " integer not null, " +
            COLUMN_PARENT_ATTEMPT_ID + " long " + ", " +
            COLUMN_IS_COMPLETED + " text not null default '" + NO + "', " +
            COLUMN_EXPORTED + " text not null default '" + NO + "', " +
            COLUMN_GPS_STAMP + " text "+" , " +
            COLUMN_LAST_SUBMIT_TIME + " long "+", " +
            COLUMN_UPLOADED + " text not null default '" + NO + "');";

    /**
     * sub records table creation
     */
    public static final String DATABASE_CREATE_SUB_RECORD = "CREATE TABLE IF NOT EXISTS " + TABLE_SUBRECORDS + " (" +
            COLUMN_ID + " long primary key, " +
            COLUMN_FORMID + " integer not null, " +
            COLUMN_USER_NAME + " text not null, " +
            COLUMN_TIME + " long not null, " +
            COLUMN_PRIORITY + " integer not null, " +
            COLUMN_PARENT_ATTEMPT_ID + " long " + ", " +
            COLUMN_ATTEMPTID + " long " + ", " +
            COLUMN_IS_COMPLETED + " text not null default '" + NO + "', " +
            COLUMN_UPLOADED + " text not null default '" + NO + "');";


    /**
     * Adds the last submit column to a records table created without it; the table name is written
     * literally and equals TABLE_ATTEMPT. SQLite rejects ADD COLUMN for a column that already
     * exists, so it only succeeds on a table that lacks it.
     */
    public static final String AlterAddLastSubmit = "ALTER TABLE fenvatro_records" +" ADD COLUMN "+COLUMN_LAST_SUBMIT_TIME+ " long";

    /**
     * Answers table creation
     */
    public static final String DATABASE_CREATE_ANSWER = "CREATE TABLE IF NOT EXISTS " + TABLE_ANSWER + " (" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_ATTEMPTID + " integer not null, " +
            COLUMN_PARENT_ATTEMPT_ID + " integer " + ", " +
            COLUMN_QID + " text not null, " +
            COLUMN_FORMID + " integer not null, " +
            COLUMN_VALUE + " text, " +
            COLUMN_PRESET_FILTER + " text);";

    /**
     * Adds the preset filter column to an answers table created without it; createAnswer writes it
     * and getFilter reads it.
     */
    public static final String AlterTableAnswer = "ALTER TABLE fenvatro_answers" +" ADD COLUMN "+COLUMN_PRESET_FILTER+ " text";
    /**
     * users table creation
     */
    public static final String DATABASE_CREATE_USER = "CREATE TABLE IF NOT EXISTS " + TABLE_USER + " (" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_NAME + " text not null);";


    /**
     * forms table creation
     */
    public static final String DATABASE_CREATE_FORM = "CREATE TABLE IF NOT EXISTS " + TABLE_FORM + " (" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_FORMID + " integer not null, " +
            COLUMN_USER_NAME + " text not null, " +
            COLUMN_URL + " text, " +
            COLUMN_TITLE + " text not null, " +
            COLUMN_RECENTLY_USED + " long not null, " +
            COLUMN_LASTMOD + " long not null, " +
            COLUMN_UPTODATE + " text not null default '" + NO + "', " +
            COLUMN_DOWNLOADED + " text not null default '" + NO + "', " +
            COLUMN_GEOTAG + " text not null default '" + OFF + "', " +
            COLUMN_FAVORITE + " text not null default '" + NO + "');";


    /**
     * Adds the downloaded flag with a default written as the literal value of NO, so existing form
     * rows read as not downloaded and show up in getUndownloadedForms.
     */
    public static final String UpgradeForm = "ALTER TABLE fenvatro_forms"+" ADD COLUMN "+COLUMN_DOWNLOADED+ " text not null default 'fenvatro_no'";
    /**
     * form spec table creation
     */
    public static final String DATABASE_CREATE_FORM_SPEC = "CREATE TABLE IF NOT EXISTS " + TABLE_FORM_SPECS + " (" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_FORMID + " integer not null, " +
            COLUMN_FORM_SPEC + " text not null);";


    /**
     * questions table creation
     */
    public static final String DATABASE_CREATE_QUESTION = "CREATE TABLE IF NOT EXISTS " + TABLE_QUESTION + " (" +
            COLUMN_ID + " text, " +
            COLUMN_NAME + " text not null, " +
            COLUMN_FORMID + " integer not null, " +
            COLUMN_USER_NAME + " text not null, " +
            COLUMN_LABEL + " text not null, " +
            COLUMN_HINT + " text, " +
            COLUMN_OPTIONS + " text, " +
            COLUMN_CONSTRAINT + " text, " +
            COLUMN_CONSTRAINT_MESSAGE + " text, " +
            COLUMN_NODESET + " text, " +
            COLUMN_PRELOAD + " text, " +
            COLUMN_REQUIRED + " text default '" + NO + "', " +
            COLUMN_PRELOAD_PARAM + " text, " +
            COLUMN_RELEVANT + " text, " +
            COLUMN_CALCULATE + " text, " +
            COLUMN_SUBFORMID + " integer, " +
            COLUMN_KEYWORD + " integer, " +
            COLUMN_REF_ID + " integer, " +
            COLUMN_CASCADE + " text, " +
            COLUMN_FILTERS + " text, " +
            COLUMN_PRESET_FILTER + " text, " +
            COLUMN_LEVEL + " integer not null, " +
            COLUMN_VALUES + " text);";


    /**
     * Adds the same preset filter column to a questions table created without it.
     */
    public static final String AlterTableQuestion = "ALTER TABLE fenvatro_questions" +" ADD COLUMN "+COLUMN_PRESET_FILTER+ " text";

    /**
     * Adds the ref id column that getQuestionExtras reads as the sublist id.
     */
    public static final String UpgradeQuestion = "ALTER TABLE fenvatro_questions"+
                                                            " ADD COLUMN "+COLUMN_REF_ID+ " integer ";
    /**
     * Adds the cascade flag; rows that existed before it hold null there, which getQuestionExtras
     * reads as not cascading.
     */
    public static final String AlterAddCascade = "ALTER TABLE fenvatro_questions"+
                                                            " ADD COLUMN "+COLUMN_CASCADE+ " text";
    /**
     * Adds the unprefixed filters column to the questions table.
     */
    public static final String AlterAddFilters = "ALTER TABLE fenvatro_questions"+
                                                            " ADD COLUMN "+COLUMN_FILTERS+ " text";

    /**
     * Drops the whole forms table, unlike recreateTable, which only deletes its rows.
     */
    public static final String DropForm = "DROP TABLE IF EXISTS "+ TABLE_FORM;

    /**
     * Drops the temporary answers table if it is present.
     */
    public static final String dropTmp = "DROP TABLE IF EXISTS "+ TABLE_ANSWER_TEMPT;

    /**
     * Adds geotag to old form tables with default OFF, the same default the create statement uses.
     */
    public static final String ADD_COLUMN_GEOTAG_FORM_TABLE = "ALTER TABLE "+ TABLE_FORM +
            " ADD COLUMN "+COLUMN_GEOTAG + " text not null default '"+ OFF +"'";

    /**
     * Adds the nullable GPS stamp column to an old records table.
     */
    public static final String ADD_COLUMN_GPS_STAMP_ATTEMPT_TABLE = "ALTER TABLE " + TABLE_ATTEMPT +
            " ADD COLUMN " + COLUMN_GPS_STAMP + " text";

    /**
     * Adds the exported flag with default NO, so existing records count as not exported.
     */
    public static final String alterAddExported = "ALTER TABLE "+ TABLE_ATTEMPT + " ADD COLUMN "+COLUMN_EXPORTED + " text not null default '"+ NO +"'";


    //context and tag
    private final Context mContext;


    /**
     * Keeps the context whose ContentResolver every method uses; no query runs until a method is
     * called.
     */
    public DBAdapter(Context ctx) {
        mContext = ctx;
        statusSave = new LastStatusSaveControl(mContext);
    }

    /**
     * method to delete all rows of a table
     */
    public boolean recreateTable(String table) {
        // A null selection makes the delete apply to every row of the named table. The result is
        // true only if at least one row went, so an already empty table gives false.
        int value = 0;
        Uri uri = Uri.withAppendedPath(CONTENT_URI, table);
        ContentResolver cr = mContext.getContentResolver();
        value = cr.delete(uri, null, null);
        return value > 0;
    }

    /**
     * method to check whether user is allready created or not. otherwise creates user
     */
    public long createUser(String user) {
        // checkUser returns -1 when no row has this name; the test below treats any id under 1 as
        // missing.
        long user_row_id = checkUser(user);//first, check the user is allrady created.
        if(user_row_id < 1)//if not, create new user
        {
            ContentValues initialValues = new ContentValues();
            initialValues.put(COLUMN_NAME, user);
            Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_USER);
            ContentResolver cr = mContext.getContentResolver();
            // The new row id is parsed from the last path segment of the Uri returned by insert,
            // so a Uri ending in /4 yields 4.
            uri = cr.insert(uri, initialValues);
            user_row_id = Long.parseLong(uri.getLastPathSegment());
        }
        return user_row_id;
    }

    /**
     * Saves a form's XML spec keyed by form id: it looks for a row with this id, then updates that
     * row's text or inserts a new row, so each form keeps one spec row as long as writes go
     * through here.
     */
    public void saveFormSpec(long form_id, String form_specs)
    {
        long foundID = -1;
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FORM_SPECS);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri, new String[] {COLUMN_FORMID},
                COLUMN_FORMID + "=? ",new String[]{"" + form_id}, null);
        // Only whether a row exists matters here; the value read is the form id itself and just
        // moves foundID off -1.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            foundID = (cursor.getLong(cursor.getColumnIndex(COLUMN_FORMID)));
        }
        cursor.close();
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_FORM_SPEC, form_specs);
        initialValues.put(COLUMN_FORMID, form_id);

        if (foundID != -1) {

            // The update matches by form id, so every row with this id receives the new text.
            cr.update(uri, initialValues, COLUMN_FORMID + "=" + form_id, null);
        } else {
            cr.insert(uri, initialValues);
        }
    }

    /**
     * Returns the stored spec for the form, the empty string when no row exists, and only the
     * first cursor row when several do.
     */
    public String getFormSpec(long form_id)
    {
        String form_specs = "";
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FORM_SPECS);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri, new String[] {COLUMN_FORM_SPEC},
                COLUMN_FORMID + "=? ",new String[]{"" + form_id}, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            form_specs = (cursor.getString(cursor.getColumnIndex(COLUMN_FORM_SPEC)));
        }
        cursor.close();
        return form_specs;
    }
    /**
     * method to return the row id of a user, or -1 if not found
     */
    public long checkUser(String name)
    {
        long user_id = -1;
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_USER);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri, new String[] {COLUMN_ID},
                COLUMN_NAME + "=?", new String[]{String.valueOf(name)}, null);
        // The name is matched against COLUMN_NAME, the fenvatro_type column of the users table.
        // String.valueOf turns a null name into the text null, so a null name looks up a user with
        // that literal name.
        if (cursor.moveToFirst() && cursor.getCount()> 0) {
            user_id = (cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        }
        cursor.close();
        return user_id;
    }

    /**
     * Registers a form for a user, or flags it when the server copy is newer, and returns the
     * forms table row id. The lookup key is form id plus user; title, url, favorite and downloaded
     * are set up first so both branches share them.
     */
    public long createForm(String user_id, long form_id, String title, String url, long lastmod,
                           String fav, String isDownloaded)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_TITLE, title);
        initialValues.put(COLUMN_URL, url);
        initialValues.put(COLUMN_FAVORITE, fav);
        initialValues.put(COLUMN_DOWNLOADED, isDownloaded);
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FORM);
        ContentResolver cr = mContext.getContentResolver();
        long recmod = 0;
        long form_row_id = -1;
        Cursor cursor = cr.query(uri,
                new String[] {COLUMN_ID,COLUMN_LASTMOD},
                COLUMN_FORMID + "=? AND " + COLUMN_USER_NAME
                        + "=?",//fetch the data of the form with form id and user name
                new String[]{form_id + "",user_id}, null);
        // New form: the downloaded flag passed in is replaced by whether questions for this user
        // and form are already stored, YES when getQuestionExtras finds at least one and NO
        // otherwise.
        if (!cursor.moveToFirst()) {//if form is not available, do fomr insert
            // An attem of -1 loads the questions with empty answers; only the list size is used
            // here.
            ArrayList<QuestionExtra> lst = getQuestionExtras(user_id, form_id, -1);//get all questions
            String def = NO;
            if(lst!=null && lst.size() > 0)
            {
                def =  YES;
            }
            initialValues.put(COLUMN_USER_NAME,user_id);
            initialValues.put(COLUMN_FORMID, form_id);
            initialValues.put(COLUMN_LASTMOD, lastmod);
            initialValues.put(COLUMN_DOWNLOADED, def);
            // Recently used starts at the insert time in milliseconds.
            initialValues.put(COLUMN_RECENTLY_USED, Calendar.getInstance(Locale.getDefault()).getTimeInMillis());
            uri = cr.insert(uri, initialValues);
            form_row_id = Long.parseLong(uri.getLastPathSegment());
        }else//if it has, and the last modification is newer, update
        {
            form_row_id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
            recmod = (cursor.getLong(cursor.getColumnIndex(COLUMN_LASTMOD)));
            // Only a strictly newer lastmod triggers the update: stored 1000 and given 1200
            // updates, given 1000 does nothing. The update rewrites title, url, favorite and
            // downloaded and sets up to date to NO; the stored lastmod is left as it was.
            if(lastmod > recmod)
            {
                initialValues.put(COLUMN_UPTODATE, NO);
                cr.update(uri, initialValues, COLUMN_ID + "=" + form_row_id, null);// update it
            }
        }

        // The cursor is closed on both branches before the row id is returned.
        cursor.close();
        return form_row_id;
    }


    /**
     * Same lookup and insert path as createForm, but when the server's lastmod is newer it
     * downloads the form again through FenvatroRequest with the given password instead of only
     * flagging it. It returns the forms table row id whether or not the download succeeds.
     */
    public long reCreateForm(String user_id, long form_id, String title, String url, long lastmod,
                           String fav, String isDownloaded,String password)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_TITLE, title);
        initialValues.put(COLUMN_URL, url);
        initialValues.put(COLUMN_FAVORITE, fav);
        initialValues.put(COLUMN_DOWNLOADED, isDownloaded);
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FORM);
        ContentResolver cr = mContext.getContentResolver();
        long recmod = 0;
        long form_row_id = -1;
        Cursor cursor = cr.query(uri,
                new String[] {COLUMN_ID,COLUMN_LASTMOD,
                        COLUMN_TITLE,COLUMN_FORMID,COLUMN_USER_NAME},
                COLUMN_FORMID + "=? AND " + COLUMN_USER_NAME
                        + "=?",//fetch the data of the form with form id and user name
                new String[]{form_id + "",user_id}, null);
        if (!cursor.moveToFirst()) {//if form is not available, do fomr insert
            // As in createForm, a brand new row is flagged downloaded only if questions for it
            // already exist.
            ArrayList<QuestionExtra> lst = getQuestionExtras(user_id, form_id, -1);//get all questions
            String def = NO;
            if(lst!=null && lst.size() > 0)
            {
                def =  YES;
            }
            initialValues.put(COLUMN_USER_NAME,user_id);
            initialValues.put(COLUMN_FORMID, form_id);
            initialValues.put(COLUMN_LASTMOD, lastmod);
            initialValues.put(COLUMN_DOWNLOADED, def);
            initialValues.put(COLUMN_RECENTLY_USED, Calendar.getInstance(Locale.getDefault()).getTimeInMillis());
            uri = cr.insert(uri, initialValues);
            form_row_id = Long.parseLong(uri.getLastPathSegment());
        }else//if it has, and the last modification is newer, download the questions again
        {
            form_row_id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
            recmod = (cursor.getLong(cursor.getColumnIndex(COLUMN_LASTMOD)));
            // Strict comparison: an equal lastmod leaves the stored form and its questions
            // untouched and makes no request.
            if(lastmod > recmod)
            {
                // The request's result is checked right away, so the request completes before this
                // method goes on to update the row.
                FenvatroRequest fenvatroRequest=new FenvatroRequest(mContext);
                // The request replaces the stored questions only once the new form is read. If it
                // does not return the success code, the questions and the form row stay as they were.
                FenvatroError result= fenvatroRequest.formlistRequest(user_id, password,form_id, YES,0);
                // Only a successful download marks the form as up to date and downloaded, and
                // rewrites title, url, favorite and lastmod.
                if(result.equals(FenvatroError.MOBILE_RESPONSE_SUCCESS_CODE)){
                    initialValues.put(COLUMN_LASTMOD, lastmod);
                    initialValues.put(COLUMN_UPTODATE, YES);
                    initialValues.put(COLUMN_DOWNLOADED, YES);
                    cr.update(uri, initialValues, COLUMN_ID + "=" + form_row_id, null);// update it
                }
            }
        }
        cursor.close();
        return form_row_id;
    }

    /**
     * Removes one user's row for the form; that form's questions, records and answers stay in
     * their own tables.
     */
    public void deleteFormRow(long form_id,String user){
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FORM);
        String selection = COLUMN_FORMID + "=? AND " + COLUMN_USER_NAME + "=?";
        String[] selectionArgs = { String.valueOf(form_id),user };
        mContext.getContentResolver().delete(uri,selection,selectionArgs);
    }

    /**
     * Removes every form row of the user and reports whether any row was deleted.
     */
    public boolean deleteForm(String user_id) {
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FORM);
        ContentResolver cr = mContext.getContentResolver();
        int value = cr.delete(uri, COLUMN_USER_NAME + "=?",new String[]{user_id});
        return value > 0;
    }

    /**
     * Lists the user's forms sorted by the order argument, which is passed to the provider as the
     * sort order. For each form it also calls getUnsentAttempt, so the list costs one extra query
     * per form.
     */
    public ArrayList<Form> getForms(String user_id,String order) {
        ArrayList<Form> lst = new ArrayList<Form>();
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FORM);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri,
                new String[] {COLUMN_ID, COLUMN_FAVORITE,COLUMN_RECENTLY_USED, COLUMN_USER_NAME, COLUMN_LASTMOD, COLUMN_URL, COLUMN_FORMID, COLUMN_TITLE,COLUMN_DOWNLOADED,COLUMN_GEOTAG},
                COLUMN_USER_NAME + "=?",new String[]{user_id}, order);
        if (cursor.moveToFirst()) {
            do {
                Form item = new Form();
                // The form id, not the table row id, becomes the Form's id; getForm, updateForm
                // and the flag updates all key on it.
                item.setID(cursor.getLong(cursor.getColumnIndex(COLUMN_FORMID)));
                item.setRecentlyUsed(cursor.getLong(cursor.getColumnIndex(COLUMN_RECENTLY_USED)));
                item.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                item.setUserID(cursor.getString(cursor.getColumnIndex(COLUMN_USER_NAME)));
                item.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_URL)));
                item.setLastMod(cursor.getLong(cursor.getColumnIndex(COLUMN_LASTMOD)));
                item.setFav(cursor.getString(cursor.getColumnIndex(COLUMN_FAVORITE)));
                item.setDownloaded(cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOADED)));
                item.setGeoTag(cursor.getString(cursor.getColumnIndex(COLUMN_GEOTAG)));
                // -1 means the form has no completed records; otherwise this is the count of
                // completed records not yet uploaded.
                long unsend = getUnsentAttempt(user_id,item.getID());
                item.setUnsent(unsend);
                lst.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lst;
    }


    /**
     * Same mapping as getForms but limited to rows whose downloaded flag is exactly NO.
     */
    public ArrayList<Form> getUndownloadedForms(String user_id,String order) {
        ArrayList<Form> lst = new ArrayList<Form>();
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FORM);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri,
                new String[] {COLUMN_ID, COLUMN_FAVORITE,COLUMN_RECENTLY_USED, COLUMN_USER_NAME,
                        COLUMN_LASTMOD, COLUMN_URL, COLUMN_FORMID, COLUMN_TITLE,COLUMN_DOWNLOADED,
                        COLUMN_GEOTAG},
                COLUMN_USER_NAME + "=? and " + COLUMN_DOWNLOADED + " = ?",
                new String[]{user_id + "", NO}, order);
        if (cursor.moveToFirst()) {
            do {
                Form item = new Form();
                item.setID(cursor.getLong(cursor.getColumnIndex(COLUMN_FORMID)));
                item.setRecentlyUsed(cursor.getLong(cursor.getColumnIndex(COLUMN_RECENTLY_USED)));
                item.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                item.setUserID(cursor.getString(cursor.getColumnIndex(COLUMN_USER_NAME)));
                item.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_URL)));
                item.setLastMod(cursor.getLong(cursor.getColumnIndex(COLUMN_LASTMOD)));
                item.setFav(cursor.getString(cursor.getColumnIndex(COLUMN_FAVORITE)));
                item.setDownloaded(cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOADED)));
                item.setGeoTag(cursor.getString(cursor.getColumnIndex(COLUMN_GEOTAG)));
                long unsend = getUnsentAttempt(user_id,item.getID());
                item.setUnsent(unsend);
                lst.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lst;
    }

    /**
     * Finds a form by form id alone, with no user filter, so when several users hold the same form
     * the first cursor row wins; returns null when none match. The unsent count is not filled in
     * here.
     */
    public Form getForm(long id) {
        Form item = null;
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FORM);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri,
                new String[] {COLUMN_FAVORITE,COLUMN_RECENTLY_USED,
                        COLUMN_USER_NAME, COLUMN_LASTMOD, COLUMN_URL,
                        COLUMN_FORMID, COLUMN_TITLE,COLUMN_DOWNLOADED,
                        COLUMN_GEOTAG},
                COLUMN_FORMID + "=" + id, null, null);
        if (cursor.moveToFirst() ) {
            item = new Form();
            item.setID(cursor.getLong(cursor.getColumnIndex(COLUMN_FORMID)));
            item.setRecentlyUsed(cursor.getLong(cursor.getColumnIndex(COLUMN_RECENTLY_USED)));
            item.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
            item.setUserID(cursor.getString(cursor.getColumnIndex(COLUMN_USER_NAME)));
            item.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_URL)));
            item.setLastMod(cursor.getLong(cursor.getColumnIndex(COLUMN_LASTMOD)));
            item.setFav(cursor.getString(cursor.getColumnIndex(COLUMN_FAVORITE)));
            item.setDownloaded(cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOADED)));
            item.setGeoTag(cursor.getString(cursor.getColumnIndex(COLUMN_GEOTAG)));
        }
        cursor.close();
        return item;
    }

    /**
     * The update is keyed by form id and the item's user, so other users' rows stay as they are.
     */
    public boolean updateForm(Form item) {
        // Every listed column is rewritten from the Form, so a field the Form holds as null is
        // written as null; recently used and up to date are not touched.
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FORM);
        ContentResolver cr = mContext.getContentResolver();
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_USER_NAME, item.getUserID());
        initialValues.put(COLUMN_TITLE, item.getTitle());
        initialValues.put(COLUMN_URL, item.getUrl());
        initialValues.put(COLUMN_FORMID, item.getID());
        initialValues.put(COLUMN_LASTMOD, item.getLastMod());
        initialValues.put(COLUMN_FAVORITE, item.getFav());
        initialValues.put(COLUMN_DOWNLOADED, item.getDownloaded());
        initialValues.put(COLUMN_GEOTAG, item.getGeoTag());
        return  cr.update(uri, initialValues,
                COLUMN_FORMID + "=" + item.getID() + " AND " + COLUMN_USER_NAME + "=?", new String[]{item.getUserID()}) > 0;
    }

    /**
     * Flags every row with this form id as downloaded, across all users, and returns whether any
     * row changed.
     */
    public boolean updateDownloadedForm(long formID) {
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FORM);
        ContentResolver cr = mContext.getContentResolver();
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_DOWNLOADED, YES);
        return  cr.update(uri, initialValues,
                COLUMN_FORMID + "=" + formID, null) > 0;
    }

    /**
     * Stamps the current time as recently used on every row with this form id, across all users.
     */
    public boolean updateRecentlyForm(long formID) {
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FORM);
        ContentResolver cr = mContext.getContentResolver();
        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_RECENTLY_USED, Calendar.getInstance(Locale.getDefault()).getTimeInMillis());
        return  cr.update(uri, initialValues,
                COLUMN_FORMID + "=" + formID, null) > 0;
    }

    /**
     * Counts the user's forms whose favorite flag is YES, taken from the cursor's row count.
     */
    public int getFavoritesCount(String user_id) {
        int count=0;
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FORM);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri,
                new String[] {COLUMN_TITLE, COLUMN_TITLE},
                COLUMN_USER_NAME + " = ? AND "
                        + COLUMN_FAVORITE + "='" + YES + "'", new String[] {user_id}, null);
        cursor.moveToFirst();
        count=count+cursor.getCount();
        cursor.close();
        return count;
    }


    /**
     * Lists the user's favorite forms in the given order, with the unsent count computed per form
     * as in getForms.
     */
    public ArrayList<Form> getFavorites(String user_id, String order) {
        ArrayList<Form> lst = new ArrayList<Form>();
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_FORM);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri,
                new String[] {COLUMN_FAVORITE,COLUMN_RECENTLY_USED, COLUMN_USER_NAME, COLUMN_LASTMOD,
                        COLUMN_URL, COLUMN_FORMID, COLUMN_TITLE,COLUMN_DOWNLOADED,COLUMN_GEOTAG},
                COLUMN_USER_NAME + " = ? and " + COLUMN_FAVORITE + "='" + YES + "'", new String[]{user_id}, order);
        if (cursor.moveToFirst()) {
            do {
                Form item = new Form();
                item.setID(cursor.getLong(cursor.getColumnIndex(COLUMN_FORMID)));
                item.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                item.setUserID(cursor.getString(cursor.getColumnIndex(COLUMN_USER_NAME)));
                item.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_URL)));
                item.setRecentlyUsed(cursor.getLong(cursor.getColumnIndex(COLUMN_RECENTLY_USED)));
                item.setLastMod(cursor.getLong(cursor.getColumnIndex(COLUMN_LASTMOD)));
                item.setFav(cursor.getString(cursor.getColumnIndex(COLUMN_FAVORITE)));
                long unsend = getUnsentAttempt(user_id,item.getID());
                item.setUnsent(unsend);
                item.setDownloaded(cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOADED)));
                item.setGeoTag(cursor.getString(cursor.getColumnIndex(COLUMN_GEOTAG)));
                lst.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lst;
    }

    /**
     * Deletes all stored questions of one form for one user; true when any row was removed.
     */
    public boolean deleteQuestion(long form_id, String user_id) {
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_QUESTION);
        ContentResolver cr = mContext.getContentResolver();
        String selection = COLUMN_FORMID + "=? AND " + COLUMN_USER_NAME + "=?";
        String[] selectionArgs = { String.valueOf(form_id),user_id };
        int value  = cr.delete(uri,selection,selectionArgs);

        return value > 0;

    }


    /**
     * Deletes the user's questions whose subform id column equals the given id, rather than those
     * whose form id does.
     */
    public void deleteSubQuestion(long form_id, String user_id) {
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_QUESTION);
        ContentResolver cr = mContext.getContentResolver();
        String selection = COLUMN_SUBFORMID + "=? AND " + COLUMN_USER_NAME + "=?";
        String[] selectionArgs = { String.valueOf(form_id),user_id };
        cr.delete(uri,selection,selectionArgs);
    }

    /**
     * Inserts a question only when no row with the same form id, question id and user exists; an
     * existing question is left unchanged, so a stored question must be deleted before a new
     * version can be saved. Always returns OK.
     */
    public String createQuestion(int level, Question question, String user_id) {

        long form_id = question.getFormID();
        String qID = question.getID();
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_QUESTION);
        ContentResolver cr = mContext.getContentResolver();
        ContentValues initialValues = new ContentValues();
        Cursor cursor = cr.query(uri,
                new String[] {COLUMN_ID},
                COLUMN_FORMID + " = ? and " + COLUMN_ID + " = ? and " + COLUMN_USER_NAME + " = ?",
                new String[]{form_id + "" ,
                        qID + "" ,
                        user_id + ""}, null);
        // The lookup uses the user_id argument, while the inserted row takes its user from
        // question.getUserID(), so the duplicate check only finds rows where the two agree.
        cursor.moveToFirst();
        if (cursor.getCount() <= 0)
        {
            initialValues.put(COLUMN_ID, question.getID());
            initialValues.put(COLUMN_USER_NAME, question.getUserID());
            initialValues.put(COLUMN_FORMID, question.getFormID());
            initialValues.put(COLUMN_NAME, question.getType());
            initialValues.put(COLUMN_LABEL, question.getLabel());
            if (question.getHint() != null) initialValues.put(COLUMN_HINT, question.getHint());
            if (question.getOption() != null)
            {
                if(Question.TYPE_DROPDOWN.equals(question.getType()))
                {
                    initialValues.put(COLUMN_OPTIONS, question.getOption());
                }else {
                    initialValues.put(COLUMN_OPTIONS, question.getOption());

                }
            }
            // The level comes from the argument and sets the position getQuestionExtras sorts by.
            initialValues.put(COLUMN_LEVEL, level);
            if (question.getConstraint() != null) initialValues.put(COLUMN_CONSTRAINT, question.getConstraint());
            if (question.getConstraint_msg() != null) initialValues.put(COLUMN_CONSTRAINT_MESSAGE, question.getConstraint_msg());
            if (question.getNodeset() != null) initialValues.put(COLUMN_NODESET, question.getNodeset());
            if (question.getPreload() != null) initialValues.put(COLUMN_PRELOAD, question.getPreload());
            if (question.getPreloadParam() != null) initialValues.put(COLUMN_PRELOAD_PARAM, question.getPreloadParam());
            // Booleans are stored as the YES/NO strings that getQuestionExtras turns back into
            // booleans.
            initialValues.put(COLUMN_REQUIRED, question.isRequired()?YES:NO);
            if (question.getValue() != null) initialValues.put(COLUMN_VALUES, question.getValue());
            if (question.getRelevent() != null) initialValues.put(COLUMN_RELEVANT, question.getRelevent());
            if (question.getCalculate() != null) initialValues.put(COLUMN_CALCULATE, question.getCalculate());
            if (question.getSubform_id() != null) initialValues.put(COLUMN_SUBFORMID, question.getSubform_id());
            if (question.getKeyword() != null) initialValues.put(COLUMN_KEYWORD, question.getKeyword());
            initialValues.put(COLUMN_CASCADE, question.isCascading()?YES:NO);
            initialValues.put(COLUMN_FILTERS, question.getFilter());
            // The sublist id goes into the ref id column, which getQuestionExtras reads back as
            // the sublist id.
            if(question.getSublist_id() != null) initialValues.put(COLUMN_REF_ID, question.getSublist_id()) ;
            if (question.getFilter() != null) initialValues.put(COLUMN_FILTERS, question.getFilter());
            cr.insert(uri, initialValues);
        }
        cursor.close();
        return "OK";
    }


    /**
     * Builds a short comma-separated text of one record's answers as question id: value pairs,
     * from at most the first 15 questions of the form by level. Information, subform and sublist
     * questions are skipped, and each answer is fetched with its own getAnswer query.
     */
    public String getAnswersPreview(String user_id, long form_id, long attem)
    {
        AlbumStorageDirFactory mAlbumStorageDirFactory;
        // Picks the album directory helper by SDK level; it is only used below to trim image
        // paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
        } else {
            mAlbumStorageDirFactory = new BaseAlbumDirFactory();
        }
        ArrayList<String> answersArray = new ArrayList<String>();
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_QUESTION);
        ContentResolver cr = mContext.getContentResolver();
        // Empty string appended to the selection, so the query filters on user and form only.
        String sql = "";

        // The limit is appended to the sort order, so the provider receives level ASC LIMIT 15 and
        // returns at most 15 question rows, skipped types included, which can leave fewer than 15
        // answers.
        Cursor cursor = cr.query(uri,
                new String[]{COLUMN_FORMID, COLUMN_LEVEL, COLUMN_NAME, COLUMN_ID, COLUMN_KEYWORD},
                COLUMN_USER_NAME + "=? AND "
                        + COLUMN_FORMID + " = ?" + sql, new String[]{user_id, form_id + ""}, COLUMN_LEVEL + " ASC" + " LIMIT 15");
        if (cursor.moveToFirst())
        {
            do {
                    String id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                    String Type = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                    if (!Type.equals(Question.TYPE_INFORMATION) &&
                            !Type.equals(Question.TYPE_SUBFORM) &&
                            !Type.equals(Question.TYPE_SUBLIST) ) {
                        // getAnswer gives the empty string when the record has no answer for this
                        // question.
                        String tmp = getAnswer(attem, id);
                        if (Type.equals(Question.TYPE_DATE)) {
                            try {
                                // Dates are stored as millisecond text and shown through
                                // Keys.dateformat; text that does not parse as a long, the empty
                                // string included, falls into the catch and is shown as it is.
                                answersArray.add(id + ": " + Keys.dateformat.format(new Date(Long.parseLong(tmp))));
                            } catch (Exception ex) {
                                answersArray.add(id + ": " + tmp);
                            }
                        } else if (Type.equals(Question.TYPE_IMAGE)) {
                            // Image answers hold a file path; the album directory plus a slash is
                            // cut off so only the part below it shows, followed by (Photo).
                            File dir = mAlbumStorageDirFactory.getAlbumStorageDir(mContext.getString(R.string.app_name));

                            String str_dir = dir.getAbsolutePath();
                            tmp=tmp.replace(str_dir+"/","");
                            answersArray.add(id + ": " +tmp+"(Photo)");
                        } else if (Type.equals(Question.TYPE_CHECKBOX)) {
                            // Checkbox answers join choices with #!&#; each separator becomes a
                            // bar and one trailing bar is dropped, so a#!&#b#!&# becomes a|b.
                            String tmp2 = tmp.replaceAll("#!&#", "|");
                            if ((tmp2.length() > 0) && (tmp2.charAt(tmp2.length() - 1) == '|')) {
                                tmp2 = tmp2.substring(0, tmp2.length() - 1);
                            }
                            answersArray.add(id + ": " + tmp2);
                        } else {
                            // Other answers over 30 characters are cut to their first 25, so a 40
                            // character text shows 25 characters, while 26 to 30 characters stay
                            // whole.
                            if (tmp != null && tmp.length() > 30) {
                                tmp = tmp.substring(0, 25);
                            }
                            answersArray.add(id + ": " + tmp);
                        }
                    }
                }while (cursor.moveToNext());
        }

        cursor.close();
        Log.d("answersArray:", answersArray.toString());
        // ArrayList.toString gives [a, b]; removing the brackets leaves a, b, and any bracket
        // inside an answer is removed too.
        return answersArray.toString().replace("[","").replace("]","");
    }

    /**
     * Loads the user's stored questions of a form, ordered by level, as QuestionExtra items. With
     * attem 0 or less each item gets an empty answer and the preset filter from the question row;
     * otherwise answer and preset filter come from that record's answer rows, costing two extra
     * queries per question.
     */
    public ArrayList<QuestionExtra> getQuestionExtras(String user_id, long form_id,long attem) {
        ArrayList<QuestionExtra> lst = new ArrayList<QuestionExtra>();
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_QUESTION);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri,
                new String[] {
                        COLUMN_FORMID, COLUMN_CALCULATE, COLUMN_RELEVANT, COLUMN_LEVEL,COLUMN_REQUIRED,COLUMN_USER_NAME,
                        COLUMN_NAME,  COLUMN_ID, COLUMN_LABEL, COLUMN_HINT, COLUMN_OPTIONS, COLUMN_VALUES,  COLUMN_ID,
                        COLUMN_CONSTRAINT, COLUMN_CONSTRAINT_MESSAGE, COLUMN_NODESET, COLUMN_PRELOAD, COLUMN_PRELOAD_PARAM,
                        COLUMN_SUBFORMID,COLUMN_KEYWORD,COLUMN_REF_ID,COLUMN_FILTERS,COLUMN_CASCADE, COLUMN_PRESET_FILTER
                },
                COLUMN_USER_NAME + "=? AND "
                        + COLUMN_FORMID + " = ?" ,
                        new String[]{user_id,form_id+""},COLUMN_LEVEL +" ASC" );
        if(attem <= 0)// new record, no answers yet
        {
            if (cursor.moveToFirst()) {
                do {
                    QuestionExtra item = new QuestionExtra();
                    item.setType(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
                    item.setID(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));
                    item.setLabel(cursor.getString(cursor.getColumnIndex(COLUMN_LABEL)));
                    item.setHint(cursor.getString(cursor.getColumnIndex(COLUMN_HINT)));
                    item.setOption(cursor.getString(cursor.getColumnIndex(COLUMN_OPTIONS)));
                    item.setConstraint(cursor.getString(cursor.getColumnIndex(COLUMN_CONSTRAINT)));
                    item.setConstraint_msg(cursor.getString(cursor.getColumnIndex(COLUMN_CONSTRAINT_MESSAGE)));
                    item.setPreload(cursor.getString(cursor.getColumnIndex(COLUMN_PRELOAD)));
                    item.setPreloadParam(cursor.getString(cursor.getColumnIndex(COLUMN_PRELOAD_PARAM)));
                    item.setNodeset(cursor.getString(cursor.getColumnIndex(COLUMN_NODESET)));
                    item.setLevel(cursor.getInt(cursor.getColumnIndex(COLUMN_LEVEL)));
                    // YES maps to true; NO, null or any other text maps to false.
                    item.setRequired((YES.equals(cursor.getString(cursor.getColumnIndex(COLUMN_REQUIRED))))?true:false);
                    item.setValue(cursor.getString(cursor.getColumnIndex(COLUMN_VALUES)));
                    item.setRelevent(cursor.getString(cursor.getColumnIndex(COLUMN_RELEVANT)));
                    item.setCalculate(cursor.getString(cursor.getColumnIndex(COLUMN_CALCULATE)));
                    item.setUserID(cursor.getString(cursor.getColumnIndex(COLUMN_USER_NAME)));
                    item.setSubform_id(cursor.getLong(cursor.getColumnIndex(COLUMN_SUBFORMID)));
                    item.setKeyword(cursor.getString(cursor.getColumnIndex(COLUMN_KEYWORD)));
                    // The attempt id set here is the argument itself, so new records carry 0 or
                    // -1.
                    item.setFormID(cursor.getLong(cursor.getColumnIndex(COLUMN_FORMID)));
                    item.setAttemID(attem);
                    item.setAnswer("");
                    item.setSublist_id(cursor.getLong(cursor.getColumnIndex(COLUMN_REF_ID)));
                    item.setCascading((YES.equals(cursor.getString(cursor.getColumnIndex(COLUMN_CASCADE))))?true:false);
                    item.setFilter(cursor.getString(cursor.getColumnIndex(COLUMN_FILTERS)));
                    // For a new record the preset filter comes from the question row.
                    item.setPreset_filter(cursor.getString(cursor.getColumnIndex(COLUMN_PRESET_FILTER)));
                    lst.add(item);
                } while (cursor.moveToNext());
            }
        }else// existing record, load its answers
        {
            if (cursor.moveToFirst()) {
                do {
                    QuestionExtra item = new QuestionExtra();
                    item.setType(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
                    item.setID(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));
                    item.setLabel(cursor.getString(cursor.getColumnIndex(COLUMN_LABEL)));
                    item.setHint(cursor.getString(cursor.getColumnIndex(COLUMN_HINT)));
                    item.setOption(cursor.getString(cursor.getColumnIndex(COLUMN_OPTIONS)));
                    item.setConstraint(cursor.getString(cursor.getColumnIndex(COLUMN_CONSTRAINT)));
                    item.setConstraint_msg(cursor.getString(cursor.getColumnIndex(COLUMN_CONSTRAINT_MESSAGE)));
                    item.setPreload(cursor.getString(cursor.getColumnIndex(COLUMN_PRELOAD)));
                    item.setPreloadParam(cursor.getString(cursor.getColumnIndex(COLUMN_PRELOAD_PARAM)));
                    item.setNodeset(cursor.getString(cursor.getColumnIndex(COLUMN_NODESET)));
                    item.setRelevent(cursor.getString(cursor.getColumnIndex(COLUMN_RELEVANT)));
                    item.setCalculate(cursor.getString(cursor.getColumnIndex(COLUMN_CALCULATE)));
                    item.setLevel(cursor.getInt(cursor.getColumnIndex(COLUMN_LEVEL)));
                    item.setRequired((YES.equals(cursor.getString(cursor.getColumnIndex(COLUMN_REQUIRED))))?true:false);
                    item.setValue(cursor.getString(cursor.getColumnIndex(COLUMN_VALUES)));
                    item.setUserID(cursor.getString(cursor.getColumnIndex(COLUMN_USER_NAME)));
                    item.setFormID(cursor.getLong(cursor.getColumnIndex(COLUMN_FORMID)));
                    item.setSubform_id(cursor.getLong(cursor.getColumnIndex(COLUMN_SUBFORMID)));
                    item.setKeyword(cursor.getString(cursor.getColumnIndex(COLUMN_KEYWORD)));
                    item.setAttemID(attem);
                    // One query per question for the answer; a missing answer row yields the empty
                    // string.
                    item.setAnswer(getAnswer(attem,item.getID()));
                    item.setSublist_id(cursor.getLong(cursor.getColumnIndex(COLUMN_REF_ID)));
                    item.setCascading((YES.equals(cursor.getString(cursor.getColumnIndex(COLUMN_CASCADE))))?true:false);
                    item.setFilter(cursor.getString(cursor.getColumnIndex(COLUMN_FILTERS)));
                    // Here the preset filter comes from the answer row instead, so once a record
                    // exists the question's own preset filter is not used; with no answer row it
                    // is the empty string.
                    item.setPreset_filter(getFilter(attem, item.getID()));
                    lst.add(item);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return lst;
    }


    /**
     * Saves one answer of a record, keyed by record id and question id: the first matching row is
     * updated, otherwise a row is inserted.
     */
    public void createAnswer(long record_id, String question_id, String answer,
                             long form_id, long parent_record_id,String presetFilter) {
        long foundID = -1;
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ANSWER);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri, new String[] {COLUMN_ID},
                COLUMN_ATTEMPTID + " = ? AND " + COLUMN_QID + " = ?",
                new String[]{record_id + "" ,
                        question_id }, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            // Column 0 is the id, the only projected column.
            foundID = (cursor.getLong(0));
        }
        cursor.close();

        if (foundID != -1) {
            ContentValues initialValues = new ContentValues();
            // An update rewrites value and preset filter only; the form id and parent record keep
            // what the first insert stored.
            initialValues.put(COLUMN_VALUE, answer);
            initialValues.put(COLUMN_PRESET_FILTER, presetFilter);
            // Update the answer in the database
            cr.update(uri, initialValues, COLUMN_ID + " = ?", new String[]{foundID + ""});
        } else {
            ContentValues initialValues = new ContentValues();
            initialValues.put(COLUMN_ATTEMPTID, record_id);
            initialValues.put(COLUMN_QID, question_id);
            initialValues.put(COLUMN_FORMID, form_id);
            initialValues.put(COLUMN_VALUE, answer);
            initialValues.put(COLUMN_PRESET_FILTER, presetFilter);
            // parent_record_id ties sub record answers to their parent record; getSubformAnswers
            // selects on it.
            initialValues.put(COLUMN_PARENT_ATTEMPT_ID, parent_record_id);
            cr.insert(uri, initialValues).getLastPathSegment();
        }
    }

    /**
     * Returns the first stored value for the record and question, the empty string when there is
     * no row, or null when the row's value is null.
     */
    public String getAnswer(long record_id, String question_id) {
        String answer = "";
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ANSWER);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri,
                new String[] {COLUMN_VALUE},
                COLUMN_ATTEMPTID + " = ? and "
                        + COLUMN_QID + " = ?",new String[]{record_id+"" , question_id+""}, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            answer = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
        }
        cursor.close();
        return answer;
}


    /**
     * Returns the preset filter of the record's answer to the question, or the empty string when
     * there is no answer row.
     */
    public String getFilter(long record_id, String question_id) {
        String filter = "";
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ANSWER);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri,
                new String[] {COLUMN_PRESET_FILTER,COLUMN_VALUE},
                COLUMN_ATTEMPTID + " = ? and "
                        + COLUMN_QID + " = ?",new String[]{record_id+"" , question_id+""}, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            filter = cursor.getString(cursor.getColumnIndex(COLUMN_PRESET_FILTER));
        }
        cursor.close();
        return filter;
}


    /**
     * Deletes every answer row of the record; answers of sub records are keyed by the sub record
     * ids and stay.
     */
    public boolean deleteAnswer(long att_id)
    {
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ANSWER);
        ContentResolver cr = mContext.getContentResolver();
        int value  =
                cr.delete(uri,COLUMN_ATTEMPTID + "=" + att_id,null);
        return value > 0;
    }


    /**
     * Saves a record under an id the caller chooses and returns that same id. If a row with this
     * user, form and id exists it is updated, else one is inserted with the id and start record
     * time. The records table declares its id as long primary key, which SQLite does not treat as
     * the auto-assigned row id, so the id is supplied here.
     */
    public long createAttempt(String user_id, long form_id, long start_time, int upload_priority,
                              String is_completed, long record_id, long curren_recordTime,long startRecordTime) {
        long record_row_id = record_id;
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ATTEMPT);
        ContentResolver cr = mContext.getContentResolver();

        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_FORMID, form_id);
        initialValues.put(COLUMN_USER_NAME, user_id);
        initialValues.put(COLUMN_TIME, start_time);
        // Each save marks the record as not uploaded, so re-saving an uploaded record puts it back
        // among the unsent ones.
        initialValues.put(COLUMN_UPLOADED, NO);
        initialValues.put(COLUMN_PRIORITY, upload_priority);
        initialValues.put(COLUMN_IS_COMPLETED, is_completed);
        initialValues.put(COLUMN_END_RECORD, curren_recordTime);

        Cursor cursor = cr.query(uri,
                new String[] {COLUMN_ID},
                COLUMN_USER_NAME + "=? AND "
                        + COLUMN_FORMID + " = ?"+ " AND " + COLUMN_ID + " = ? ",
                new String[]{user_id, form_id + "", record_id + ""}, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0)
        {
            // The update matches on id alone, though the lookup also required the user and form.
            cr.update(uri, initialValues, COLUMN_ID + "=?",new String[]{"" + record_row_id});
        } else {
        // The start record time is only written here, on the first insert.
        initialValues.put(COLUMN_ID, record_id);
        initialValues.put(COLUMN_START_RECORD_TIME, startRecordTime);
        cr.insert(uri, initialValues).getLastPathSegment();
        }
        cursor.close();
        return record_row_id;
    }




    /**
     * Same upsert as createAttempt on the sub records table, storing the parent record id and
     * repeating the sub record id in the record column. No start or end record times are kept for
     * sub records.
     */
    public long createSubAttempt(String user_id, long form_id, long start_time, int upload_priority,
                              String is_completed, long record_id, long parentAttemptId) {
        long record_row_id = record_id;
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_SUBRECORDS);
        ContentResolver cr = mContext.getContentResolver();

        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_FORMID, form_id);
        initialValues.put(COLUMN_USER_NAME, user_id);
        initialValues.put(COLUMN_TIME, start_time);
        initialValues.put(COLUMN_UPLOADED, NO);
        initialValues.put(COLUMN_PRIORITY, upload_priority);
        initialValues.put(COLUMN_IS_COMPLETED, is_completed);
        initialValues.put(COLUMN_PARENT_ATTEMPT_ID, parentAttemptId);
        initialValues.put(COLUMN_ATTEMPTID, record_id);

        Cursor cursor = cr.query(uri,
                new String[] {COLUMN_ID},
                COLUMN_USER_NAME + "=? AND "
                        + COLUMN_FORMID + " = ?"+ " AND " + COLUMN_ID + " = ? ",
                new String[]{user_id, form_id + "", record_id + ""}, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0)
        {
            cr.update(uri, initialValues, COLUMN_ID + "=?",new String[]{"" + record_row_id});
        } else {
            initialValues.put(COLUMN_ID, record_id);
            cr.insert(uri, initialValues).getLastPathSegment();
        }
        cursor.close();
        return record_row_id;
    }



    /**
     * updating an existing attempt
     */
    public boolean updateAtempt(String user_id, long form_id, long att_id, long start_time, String is_uploaded,
                                int upload_priority, String is_completed,long lastSubTime)
    {
        // Rewrites a record's main fields by id and returns true if a row changed; a missing id
        // gives false and nothing is inserted.
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ATTEMPT);
        ContentResolver cr = mContext.getContentResolver();

        ContentValues initialValues = new ContentValues();

        initialValues.put(COLUMN_FORMID, form_id);
        initialValues.put(COLUMN_USER_NAME, user_id);
        initialValues.put(COLUMN_TIME, start_time);
        initialValues.put(COLUMN_UPLOADED, is_uploaded);
        initialValues.put(COLUMN_PRIORITY, upload_priority);
        initialValues.put(COLUMN_IS_COMPLETED,is_completed);
        initialValues.put(COLUMN_EXPORTED,NO); // when update things, not in an exported status.
        initialValues.put(COLUMN_LAST_SUBMIT_TIME, lastSubTime);

        return cr.update(uri, initialValues,COLUMN_ID + "=?", new String[]{""+att_id}) > 0;
    }

    /**
     * Writes only the GPS stamp of the record whose id the Attempt carries.
     */
    public boolean updateGPSStamp(Attempt attempt) {
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ATTEMPT);
        ContentResolver contentResolver = mContext.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_GPS_STAMP, attempt.getGpsStamp());

        return contentResolver.update(uri, cv, COLUMN_ID + "=?", new String[]{"" + attempt.getID()}) > 0;
    }


    /**
     * Writes only the last submit time; the exported flag and other columns keep their values.
     */
    public boolean updateAttemptSubmit(long att_id, long lastSubTime)
    {
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ATTEMPT);
        ContentResolver cr = mContext.getContentResolver();

        ContentValues initialValues = new ContentValues();

        initialValues.put(COLUMN_LAST_SUBMIT_TIME, lastSubTime);

        return cr.update(uri, initialValues,COLUMN_ID + "=?", new String[]{""+att_id}) > 0;
    }

    /**
     * Rewrites a sub record by id, also setting the record column to that same id.
     */
    public boolean updateSubAtempt(String user_id, long form_id, long att_id,
                                   long parent_record_id,  long start_time,
                                   String is_uploaded,int upload_priority, String is_completed) {
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_SUBRECORDS);
        ContentResolver cr = mContext.getContentResolver();

        ContentValues initialValues = new ContentValues();

        initialValues.put(COLUMN_FORMID, form_id);
        initialValues.put(COLUMN_USER_NAME, user_id);
        initialValues.put(COLUMN_TIME, start_time);
        initialValues.put(COLUMN_UPLOADED, is_uploaded);
        initialValues.put(COLUMN_PRIORITY, upload_priority);
        initialValues.put(COLUMN_PARENT_ATTEMPT_ID, parent_record_id);
        initialValues.put(COLUMN_ATTEMPTID, att_id);
        initialValues.put(COLUMN_IS_COMPLETED,is_completed);

        return cr.update(uri, initialValues,COLUMN_ID + "=?", new String[]{""+att_id}) > 0;
    }


    /**
     * Marks a record as exported; updateAtempt sets it back to NO the next time the record is
     * saved.
     */
    public boolean updateSuccinctExport(long attemid)
    {
        Uri uri = Uri.withAppendedPath(CONTENT_URI,
                TABLE_ATTEMPT);
        ContentResolver cr = mContext.getContentResolver();

        ContentValues initialValues = new ContentValues();

        initialValues.put(COLUMN_EXPORTED, YES);

        return cr.update(uri, initialValues,COLUMN_ID + "=?",
                new String[]{""+attemid}) > 0;
    }



    /**
     * Finds a record by user, form and exact start time and returns its id, or -1 when none
     * matches; with several matches the first cursor row is used.
     */
    public long getAttempt(String user_id, long form_id, long start_time)
    {
       long id_record = -1;

        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ATTEMPT);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri,
                new String[] {COLUMN_ID},
                COLUMN_FORMID + " = ? and "
                        + COLUMN_TIME + " = ? and "
                        + COLUMN_USER_NAME + " = ?",
                new String[]{form_id + "" ,
                        start_time + "" ,
                        user_id}, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0)
        {
            id_record = cursor.getLong(0);
        }
        cursor.close();
        return id_record;
    }

    /**
     * Loads a full Attempt by id, or null. The null projection returns all columns, which
     * getAttempt(Cursor) needs.
     */
    public Attempt getAttempt(long att_id)
    {
        Attempt item = null;

        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ATTEMPT);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri,null,
                 COLUMN_ID + " = " + att_id, null , null);
        if (cursor.moveToFirst()) {
            item =  getAttempt(cursor);
        }
        cursor.close();
        return item;
    }

    /**
     * Maps the cursor's current row to an Attempt. The cursor must include every column read here,
     * such as GPS stamp, exported and both record times, so it fits full-row queries on the
     * records table; sub record readers build Attempt by hand instead.
     */
    Attempt getAttempt(Cursor cursor)
    {
        Attempt item = new Attempt();
        item.setID(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        item.setFormID(cursor.getLong(cursor.getColumnIndex(COLUMN_FORMID)));
        item.setTime(cursor.getLong(cursor.getColumnIndex(COLUMN_TIME)));
        item.setPriority(cursor.getInt(cursor.getColumnIndex(COLUMN_PRIORITY)));
        item.setUpload(cursor.getString(cursor.getColumnIndex(COLUMN_UPLOADED)));
        item.setUserID(cursor.getString(cursor.getColumnIndex(COLUMN_USER_NAME)));
        item.setGpsStamp(cursor.getString(cursor.getColumnIndex(COLUMN_GPS_STAMP)));
        item.setCompleted((YES.equals(cursor.getString(cursor.getColumnIndex(COLUMN_IS_COMPLETED))))?true:false);
        item.setStartRecordTime(cursor.getLong(cursor.getColumnIndex(COLUMN_START_RECORD_TIME)));
        item.setLastrecordtime(cursor.getLong(cursor.getColumnIndex(COLUMN_END_RECORD)));
        item.setIsExported(cursor.getString(cursor.getColumnIndex(COLUMN_EXPORTED)));
        return item;
    }

    /**
     * Deletes the record row only; its answers stay until deleteAnswer is called with the same id.
     */
    public boolean deleteAttempt(long attemtID)
    {
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ATTEMPT);
        ContentResolver cr = mContext.getContentResolver();
        int value = cr.delete(uri,COLUMN_ID + "=" + attemtID, null);
        return value > 0;
    }


    /**
     * Deletes the sub record row only; its answers stay in the answers table.
     */
    public boolean deleteSubAttempt(long attemtID)
    {
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_SUBRECORDS);
        ContentResolver cr = mContext.getContentResolver();
        int value = cr.delete(uri,COLUMN_ID + "=" + attemtID, null);
        return value > 0;
    }

    /**
     * Returns -1 when the user has no completed records for the form; otherwise the count of
     * completed ones whose uploaded flag is NO, so three completed with one uploaded gives 2.
     */
    public long getUnsentAttempt(String user_id,long form_id) {
        long unsend = -1;
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ATTEMPT);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri,null,
                COLUMN_USER_NAME + " = ? AND "+ COLUMN_IS_COMPLETED + " =? AND " + COLUMN_FORMID + " = "+form_id,
                new String[] {user_id ,YES}, null);

        if (cursor.moveToFirst()) {
            unsend = 0;
            do {
                // Only the exact NO value counts as unsent; YES or any other text counts as
                // uploaded.
                if (cursor.getString(cursor.getColumnIndex(COLUMN_UPLOADED)).equals(NO)){

                    unsend++;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return unsend;
    }

    /**
     * Lists completed sub records of one parent record, newest first by start time; the query
     * always requires completed, whatever iscompleted says.
     */
    public ArrayList<Attempt> getAllAttempts(String user_id,long record_id,boolean iscompleted) {
        ArrayList<Attempt> lst = new ArrayList<Attempt>();
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_SUBRECORDS);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri,null,
                COLUMN_USER_NAME + " = ? AND "+ COLUMN_IS_COMPLETED + " = ? AND "  + COLUMN_PARENT_ATTEMPT_ID + " = ?",
                new String[] {user_id+"" ,YES,record_id+""}, COLUMN_TIME +" DESC");
        if (cursor.moveToFirst()) {

            do {
                Attempt item = new Attempt();
                item.setID(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
                item.setFormID(cursor.getLong(cursor.getColumnIndex(COLUMN_FORMID)));
                item.setTime(cursor.getLong(cursor.getColumnIndex(COLUMN_TIME)));
                item.setPriority(cursor.getInt(cursor.getColumnIndex(COLUMN_PRIORITY)));
                item.setUpload(cursor.getString(cursor.getColumnIndex(COLUMN_UPLOADED)));
                item.setUserID(cursor.getString(cursor.getColumnIndex(COLUMN_USER_NAME)));
                item.setCompleted((YES.equals(cursor.getString(cursor.getColumnIndex(COLUMN_IS_COMPLETED))))?true:false);
                lst.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lst;
    }

    /**
     * Lists a user's records of a form newest first by start record time: only completed ones when
     * iscompleted is true, else all of them.
     */
    public ArrayList<Attempt> getAttempts(String user_id,long form_id,boolean iscompleted) {
        ArrayList<Attempt> lst = new ArrayList<Attempt>();
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ATTEMPT);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor;

        if(iscompleted)
        {
            cursor = cr.query(uri,
                    null,
                    COLUMN_USER_NAME + " = ? AND "+ COLUMN_IS_COMPLETED + " =? AND " + COLUMN_FORMID + " = "+form_id,
                    new String[] { user_id,YES }, COLUMN_START_RECORD_TIME+" DESC");
        }else{
            cursor = cr.query(uri,
                    null,
                    COLUMN_USER_NAME + " = ? AND " + COLUMN_FORMID + " = ?",
                    new String[]{user_id, form_id + ""}, COLUMN_START_RECORD_TIME +" DESC");
        }

        if (cursor.moveToFirst()) {

            do {
                Attempt item = getAttempt(cursor);
                lst.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lst;
    }


    /**
     * Same filter as getAttempts but ordered by start time; the upload flag is not part of the
     * selection, so uploaded records are returned as well.
     */
    public ArrayList<Attempt> getUnsentAttempts(String user_id,long form_id,boolean iscompleted) {
        ArrayList<Attempt> lst = new ArrayList<Attempt>();
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ATTEMPT);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor;

        if(iscompleted)
        {
            cursor = cr.query(uri,
                    null,
                    COLUMN_USER_NAME + " = ? AND "+ COLUMN_IS_COMPLETED + " =? AND " + COLUMN_FORMID + " = "+form_id,
                    new String[] {user_id+"" ,YES}, COLUMN_TIME+" DESC");
        }else{
            cursor = cr.query(uri,
                    null,
                    COLUMN_USER_NAME + " = ? AND " + COLUMN_FORMID + " = ?",
                    new String[]{user_id, form_id + ""}, COLUMN_TIME+" DESC");

        }

        if (cursor.moveToFirst()) {
            do {
                Attempt item = getAttempt(cursor);
                lst.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lst;
    }

    /**
     * Lists sub records of one parent record and form, newest first, each filled with a text of
     * its answers. For every row it reloads the question list and all answers under the parent, so
     * the work grows with rows times questions.
     */
    public ArrayList<Attempt> getSubRecords(String user_id,long form_id,boolean iscompleted,long record_id) {
        ArrayList<Attempt> lst = new ArrayList<Attempt>();
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_SUBRECORDS);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor;

        if(iscompleted)
        {
            cursor = cr.query(uri,
                    null,
                    COLUMN_USER_NAME + " = ? AND "+ COLUMN_IS_COMPLETED + " =? AND "
                            + COLUMN_PARENT_ATTEMPT_ID +" =? AND "
                            + COLUMN_FORMID + " = "+form_id,
                    new String[] {user_id ,YES,record_id+""}, COLUMN_TIME+" DESC");
        }else{
            cursor = cr.query(uri,
                    null,
                    COLUMN_USER_NAME + " = ? AND " +
                            COLUMN_PARENT_ATTEMPT_ID +" =? AND "
                            + COLUMN_FORMID + " = " + form_id,
                    new String[]{user_id, record_id+""},
                    COLUMN_TIME+" DESC");

        }

        if (cursor.moveToFirst()) {

            do {
                Attempt item = new Attempt();
                item.setID(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
                item.setFormID(cursor.getLong(cursor.getColumnIndex(COLUMN_FORMID)));
                item.setTime(cursor.getLong(cursor.getColumnIndex(COLUMN_TIME)));
                item.setPriority(cursor.getInt(cursor.getColumnIndex(COLUMN_PRIORITY)));
                item.setUpload(cursor.getString(cursor.getColumnIndex(COLUMN_UPLOADED)));
                item.setUserID(cursor.getString(cursor.getColumnIndex(COLUMN_USER_NAME)));
                item.setRecord_id(cursor.getLong(cursor.getColumnIndex(COLUMN_ATTEMPTID)));
                item.setCompleted((YES.equals(cursor.getString(cursor.getColumnIndex(COLUMN_IS_COMPLETED))))?true:false);

                // The question list is loaded for the record id saved under Keys.SUBFORM_ATT, or -1
                // when none is saved, which loads empty answers.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                ArrayList<QuestionExtra> items = getQuestionExtras(user_id,
                                                            form_id,
                                                            prefs.getLong(Keys.SUBFORM_ATT,-1));
                // Answers of all sub records under this parent, keyed by sub record id and then by
                // question id.
                Map<String, Map<String, String>> anss = getSubformAnswers(form_id, record_id);
                Iterator<Map.Entry<String, Map<String, String>>> entries = anss.entrySet().iterator();
                // Each item's text lists the answers of its own sub record.
                StringBuilder builder = new StringBuilder();
                while (entries.hasNext()) {
                    Map.Entry<String, Map<String, String>> thisEntry = entries.next();
                    // Keeps only the entry whose key is this sub record's id as text.
                    if (!thisEntry.getKey().equals(item.getID() + "")) continue;
                    Map<String, String> ans = thisEntry.getValue();
                    for (QuestionExtra SubExtra : items) {
                        // Each question adds a space, its id, a comma and the answer, so q1
                        // answered yes and q2 answered 5 give " q1, yes q2, 5"; a question without
                        // an answer adds the text null.
                        builder.append(" "+SubExtra.getID() + ", " + ans.get(SubExtra.getID()));
                    }
                    item.setSubrecord(builder.toString());
                }

                lst.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lst;
    }


    /**
     * Counts completed sub records of the form under a parent record, zero when there are none.
     */
    public int getSubformRecordCount(String user_id,long form_id,
                                     long parent_id) {
        int count = 0;
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_SUBRECORDS);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor;
        cursor = cr.query(uri,
                    null,
                    COLUMN_USER_NAME + " = ? AND "+
                            COLUMN_IS_COMPLETED + " =? AND " +
                            COLUMN_PARENT_ATTEMPT_ID +" =? AND "
                            + COLUMN_FORMID + " = "+form_id,
                    new String[] {user_id ,YES,parent_id+""}, COLUMN_TIME+" DESC");
        if (cursor.getCount() > 0 ){

            count =  cursor.getCount();
        }
        cursor.close();
        return count;
    }

    /**
     * Searches the records table, not the sub records table, for records of a form with this
     * parent id, newest first by start time; only completed ones when iscompleted is true.
     */
    public ArrayList<Attempt> getAttempts(String user_id,long form_id,
                                          boolean iscompleted,long parent_id) {
        ArrayList<Attempt> lst = new ArrayList<Attempt>();
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ATTEMPT);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor;

        if(iscompleted)
        {
            cursor = cr.query(uri,
                    null,
                    COLUMN_USER_NAME + " = ? AND "+
                            COLUMN_IS_COMPLETED + " =? AND " +
                            COLUMN_PARENT_ATTEMPT_ID +" =? AND "
                            + COLUMN_FORMID + " = "+form_id,
                    new String[] {user_id ,YES,parent_id+""}, COLUMN_TIME+" DESC");
        }else{
            cursor = cr.query(uri,
                    null,
                    COLUMN_USER_NAME + " = ? AND " +
                                        COLUMN_PARENT_ATTEMPT_ID +" =? AND "
                                        + COLUMN_FORMID + " = "+ form_id,
                    new String[]{user_id,parent_id+""},
                    COLUMN_TIME+" DESC");
        }

        if (cursor.moveToFirst()) {

            do {
                Attempt item = new Attempt();
                item.setID(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
                item.setFormID(cursor.getLong(cursor.getColumnIndex(COLUMN_FORMID)));
                item.setTime(cursor.getLong(cursor.getColumnIndex(COLUMN_TIME)));
                item.setPriority(cursor.getInt(cursor.getColumnIndex(COLUMN_PRIORITY)));
                item.setUpload(cursor.getString(cursor.getColumnIndex(COLUMN_UPLOADED)));
                item.setUserID(cursor.getString(cursor.getColumnIndex(COLUMN_USER_NAME)));

                item.setCompleted((YES.equals(cursor.getString(cursor.getColumnIndex(COLUMN_IS_COMPLETED))))?true:false);
                lst.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lst;
    }


    /**
     * @param upload_priority if you send this value you will get all unsend data  which has proirity equal to and above..
     */
    public ArrayList<Attempt> getUnsentAttempts(String userID, int upload_priority)
    {
        // Selects the user's completed, not uploaded records with priority at or above the
        // argument, across all forms, newest first; an argument of 2 returns priority 2 and higher
        // but not 1.
        ArrayList<Attempt> lst = new ArrayList<Attempt>();
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ATTEMPT);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri,
                null,
                COLUMN_USER_NAME + " = ? AND "
                        + COLUMN_UPLOADED + " = ? AND "
                        + COLUMN_PRIORITY + ">=? AND "
                        + COLUMN_IS_COMPLETED + "=?",
                new String[] {userID,NO,upload_priority+"",YES},
                COLUMN_TIME+" DESC");

        if (cursor.moveToFirst()) {
            do {
                lst.add(getAttempt(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lst;
    }


    /**
     * Returns the first stored value for this question id in any record and form, or null when
     * none exists, unlike getAnswer, which returns the empty string.
     */
    public String getAnswerTmp(String question_id) {
        String question_name = null;
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ANSWER);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri,
                new String[] {COLUMN_VALUE},
                COLUMN_QID + " = ?",
                new String[]{question_id + ""}, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            question_name = (cursor.getString(0));
        }
        cursor.close();
        return question_name;
    }

    /**
     * Lists every answer stored for a form, replacing each record id with a small sequence number
     * given in cursor order.
     */
    public List<Answer> getAnswerTmp(long form_id) {
        List<Answer> lst = new ArrayList<Answer>();
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ANSWER);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri,
                new String[] {COLUMN_ATTEMPTID,COLUMN_VALUE,COLUMN_QID},
                COLUMN_FORMID + " = ?",
                new String[]{form_id + ""}, null);
        Map<String,Integer> mapAnstemptID = new HashMap<String,Integer>();
        // indexCount is raised before its first use, so numbering starts at 2: record ids 57, 57,
        // 90 in cursor order become 2, 2, 3.
        int indexCount =1;
        if (cursor.getCount() > 0) {
/*
         attemptID___Ques_1__Ques_2__Ques_3___
         attemptID___What is your name__Your age ___
 */
            cursor.moveToFirst();
            do {
                Answer item = new Answer();
                // getString(0) is the record id; the map returns the number already given to it,
                // or null the first time it is seen.
                Integer anstemptID = mapAnstemptID.get(cursor.getString(0));
                if(anstemptID == null){
                    indexCount++;
                    mapAnstemptID.put( cursor.getString(0),indexCount);
                }
                item.setAttemptID(anstemptID != null ? anstemptID : indexCount);
                item.setText((cursor.getString(1)));
                item.setQuestionName((cursor.getString(2)));
                lst.add(item);
            }while (cursor.moveToNext());
        }
        cursor.close();
        return lst;
    }

    /**
     * Groups all answers of a form under one parent record as sub record id to a map of question
     * id to value. A later row with the same record and question replaces the earlier value, and
     * an empty map is returned when there are no rows.
     */
    public Map<String, Map<String, String>> getSubformAnswers(long form_id, long parent_record_id) {
        Uri uri = Uri.withAppendedPath(CONTENT_URI, TABLE_ANSWER);
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(uri,
                new String[] {COLUMN_VALUE,COLUMN_QID,COLUMN_ATTEMPTID},
                COLUMN_FORMID + " = ?  AND "+COLUMN_PARENT_ATTEMPT_ID + " = ?",
                new String[]{form_id + "",parent_record_id+""}, null);

        // sub record id -> (question id -> answer)
        Map<String,Map<String,String> > subRecords = new HashMap<String,Map<String,String>>();
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {

                do {

                    Map<String,String> items= subRecords.get((cursor.getString(2)));
                    if(items == null){
                        items = new HashMap<String,String>();
                        subRecords.put((cursor.getString(2)),items);
                    }
                    items.put((cursor.getString(1)),(cursor.getString(0)));
                }while (cursor.moveToNext());
            }
        }
        cursor.close();
        return subRecords;
    }
  }
