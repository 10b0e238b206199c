/*
 * Talks to the form server through one shared OkHttpClient for login, token, form list and form
 * definition calls, and stores downloaded definitions through DBAdapter. loginRequest, formlist,
 * tokenRequest and formlistRequest block on execute, so callers must run them off the Android main
 * thread, where network I/O is not allowed; the GCM calls use enqueue instead. formlist and
 * formlistRequest each attach a new 10 MB disk cache under the app cache directory before sending.
 * formlistRequest parses the returned XML with XMLHandler, writes questions and subform questions
 * in document order, then marks the form downloaded.
 */
package org.fenvatro.android.webservices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.Objects.Form;
import org.fenvatro.android.Objects.Question;
import org.fenvatro.android.Objects.QuestionExtra;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.controls.LastStatusSaveControl;
import org.fenvatro.android.utils.FormHandler;
import org.fenvatro.android.utils.FenvatroError;
import org.fenvatro.android.utils.Statics;
import org.fenvatro.android.utils.XMLHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class FenvatroRequest {

    /**
     * Shared by every request: the constructor sets its timeouts and formlist/formlistRequest
     * replace its cache, so those settings carry over to later calls on the same instance.
     */
    OkHttpClient client = new OkHttpClient();
    LastStatusSaveControl statusSave;
    private final DBAdapter mDB;
    Context mContext;
    Collection<Question> lstSubQuestion;
    ArrayList<QuestionExtra> questions;
    SharedPreferences sharedPreference;
    SharedPreferences.Editor edt;
    Cache cache;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the size limit of each disk cache created below.
     */
    int cacheSize = 10 * 1024 * 1024;


    /**
     * Sets 240000 ms (four-minute) connect, write and read timeouts; an exception from these
     * setters is swallowed, leaving the client defaults in place.
     */
    public FenvatroRequest(Context context) {
        mContext = context;
        mDB = new DBAdapter(context);
        statusSave = new LastStatusSaveControl(mContext.getApplicationContext());
        sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        edt = sharedPreference.edit();
        try {
            client.setConnectTimeout(240000, TimeUnit.MILLISECONDS);
            client.setWriteTimeout(240000, TimeUnit.MILLISECONDS);
            client.setReadTimeout(240000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
        }
    }

    /**
     * Posts id, pwd and version 2.5 and expects the body to be a bare integer code, which
     * FenvatroError.getError maps to a result; a non-numeric body makes parseInt throw, so it ends
     * like a network failure in FENVATRO_UNKNOWN_ERROR, with the username logged to Crashlytics.
     */
    public FenvatroError loginRequest(String username, String password) {
        FenvatroError error;

        try {

            RequestBody formBody = (new FormEncodingBuilder().add("id", username)
                    .add("pwd", password).add("version", "2.5".trim()).build());
            Request request = new Request.Builder().url(Statics.LOGIN_URL).post(formBody)
                    .build();
            Response response = client.newCall(request).execute();
            String networkResponse = response.body().string();
            error = FenvatroError.getError(Integer.parseInt(networkResponse.toString()));
            return error;

        } catch (Exception e) {
            Crashlytics.log("Failed Login Attempt for User :" + username);
            return FenvatroError.FENVATRO_UNKNOWN_ERROR;
        }
    }

    /**
     * Written by the enqueue callback on OkHttp's dispatcher thread and read on the calling
     * thread, which is why it is volatile; it keeps whatever the last successful parse produced.
     */
    private volatile JSONObject json_response = null;

    /**
     * The lint suppression covers the locale-less toLowerCase call below. ctx has to be an
     * Activity, or the cast throws ClassCastException, which the catch reports to Crashlytics.
     */
    @SuppressLint("DefaultLocale")
    public void unRegisterDeviceServerGCM(Context ctx, String userId, String regGCM) {
        JSONObject json;

        try {

            json = getJsonResponseFromServer(Statics.getUnRegistertionURL(ctx, userId, regGCM));
            if (json != null) {
                // Lowercasing makes the substring checks case-insensitive, so "Success" also
                // matches "success".
                final String serverResponse = json.toString().toLowerCase();
                Activity act = (Activity) ctx;
                if (act != null) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (serverResponse.contains("success") && serverResponse.contains("delete")) {
                            }
                            if (serverResponse.contains("success")) {
                            }
                        }
                    });
                }

            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    // Sends the request asynchronously and returns the last stored response
    JSONObject getJsonResponseFromServer(String url) {

        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // A body that is not a JSON object makes the JSONObject constructor throw; the
                    // exception is logged and json_response keeps its previous value.
                    String jsonString = response.body().string();
                    if (jsonString != null) {
                        json_response = new JSONObject(jsonString);
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);

                }
            }
        });
        return json_response;
    }

    /**
     * Fires the registration GET built by Statics and ignores the returned value.
     */
    public void registerDeviceServerGCM(Context ctx) {
        getJsonResponseFromServer(Statics.getRegistertionURL(ctx));
    }

    /**
     * Posts trimmed credentials with formtype privatepublic and version 2.5 to FORMLIST_URL, then
     * SAX-parses the XML body with FormHandler into Form objects. forms is replaced only after a
     * full parse, so any exception leaves the initial empty list, the same result as a server that
     * lists no forms.
     */
    public ArrayList<Form> formlist(String username, String password) {

        File outputDir = mContext.getCacheDir();
        ArrayList<Form> forms = new ArrayList<Form>();
        try {
            // OkHttp uses this formlist.txt path as the cache directory; because the client is
            // shared, the cache stays attached to later requests until formlistRequest swaps in
            // its own.
            File formlistcache = new File(outputDir.getPath() + File.separator + "formlist.txt");
            cache = new Cache(formlistcache, cacheSize);
            this.client.setCache(cache);
            // Trimming only non-null values avoids a NullPointerException here while still
            // stripping stray whitespace from typed input.
            if (username != null) {
                username = username.trim();
            }
            if (password != null) {
                password = password.trim();
            }
            RequestBody formBody = (new FormEncodingBuilder().add("userid", username)
                    .add("pwd", password).add("formtag", "").add("formtype", "privatepublic")
                    .add("version", "2.5".trim()).build());
            Request request = new Request.Builder().url(Statics.FORMLIST_URL).post(formBody)
                    .build();
            String xmlstring = this.client.newCall(request).execute().body().string();

            if (xmlstring != null) {
                if (xmlstring.equals("701")) {

                }
            }
            // The body goes straight to the SAX parser; a non-XML reply such as a bare status code
            // throws a parse exception, which the generic catch logs.
            InputSource inStr = new InputSource(new StringReader(xmlstring));
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            FormHandler formHandler = new FormHandler();
            sp.parse(inStr, formHandler);

            forms = formHandler.getForms();

        } catch (IOException e) {
            Log.e(Keys.FENVATRO_LOG_TAG, "error fetching forms " + e.getMessage());
            Crashlytics.logException(e);
        } catch (Exception e) {
            Log.e(Keys.FENVATRO_LOG_TAG, "error fetching forms " + e.getMessage());
            Crashlytics.logException(e);
        }

        return forms;
    }

    /**
     * Sends a GET with version 2.0, userid and password as query parameters, which Uri encodes,
     * and returns the whole body as the token; on any failure it returns the empty string it
     * started with.
     */
    public String tokenRequest(String username, String password) {

        String token = "";
        try {

            Uri builtUri = Uri.parse(Statics.GET_TOKEN_URL)
                    .buildUpon()
                    .appendQueryParameter("version", "2.0")
                    .appendQueryParameter("userid", username)
                    .appendQueryParameter("password", password)
                    .build();

            // Converting to java.net.URL throws MalformedURLException for an invalid
            // GET_TOKEN_URL, which the catch below handles.
            URL url = new URL(builtUri.toString());
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            String responseJson = response.body().string();
            token = responseJson;

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return token;
    }

    /**
     * Downloads one form definition by id, saves the raw XML, parses it and writes each question
     * to the database, then sets the form's geotag and downloaded flags. When isUpdate is
     * "fenvatro_yes" this user's existing questions for the form and each subform are deleted
     * first. isUpdate must not be null, or equals throws and the method returns
     * FENVATRO_UNKNOWN_ERROR.
     */
    public FenvatroError formlistRequest(String username, String password, long formid,
                                      String isUpdate, long subId) {

        File outputDir = mContext.getCacheDir();
        File formcache = new File(outputDir.getPath() + File.separator + "formdata.txt");
        cache = new Cache(formcache, cacheSize);
        this.client.setCache(cache);
        try {

            RequestBody formBody = (new FormEncodingBuilder().add("userId", username)
                    .add("pwd", password).add("formId", formid + "")
                    .add("version", "2.5".trim()).build());
            Request request = new Request.Builder().url(Statics.GETFORM_URL).post(formBody)
                    .build();
            String xmlstring = this.client.newCall(request).execute().body().string();
            if (xmlstring != null) {
                // A body of exactly "405" means a server-side design error and returns before
                // anything is stored.
                if (xmlstring.equals("405")) {
                    return FenvatroError.MOBILE_RESPONSE_TYPE_ERROR_IN_DESIGN;
                }

            }
            // The raw XML is saved before parsing, so a SAXParseException below still leaves the
            // spec stored while no questions are touched.
            mDB.saveFormSpec(formid, xmlstring);

            InputSource inStr = new InputSource(new StringReader(xmlstring));
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            XMLHandler xmlHandler = new XMLHandler();
            sp.parse(inStr, xmlHandler);

            // get Question Data
            Collection<Question> lstQuestion = xmlHandler.getQuestion();
            // Deletion happens only after a successful parse, so a malformed reply leaves the
            // earlier questions in place.
            if (isUpdate.equals("fenvatro_yes")) {
                mDB.deleteQuestion(formid, username);
            }
            // i is the top-level position passed to createQuestion; subform questions use their
            // own counter j, restarting at 0 for each subform.
            int i = 0;
            for (Question question : lstQuestion) {
                if (question.getType().equals(Question.TYPE_SUBFORM)) {
                    // add all correspoding sub form questions
                    Collection<Question> lstSubQuestion = xmlHandler.getSubFormQuestions(question.getNodeset());
                    if (isUpdate.equals("fenvatro_yes")) {
                        try {
                            // The first child's subform id identifies which stored subform to
                            // clear; an empty subform list makes the index fail, which is logged
                            // and skipped.
                            Question q2 = (Question) lstSubQuestion.toArray()[0];
                            if (!mDB.deleteQuestion(q2.getSubform_id(), username)) {
                                Crashlytics.log("Unable to delete subform questions for question " + question.getID());
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                    int j = 0;
                    for (Question question2 : lstSubQuestion) {
                        question2.setUserID(username);
                        question2.setFormID(question2.getSubform_id());
                        question2.setKeyword(question2.getKeyword());
                        question2.setRelevent(question2.getRelevent());

                        // update
                        question.setSubform_id(question2.getSubform_id());
                        question.setKeyword(question2.getKeyword());
                        // Strips the parent id prefix from the child's nodeset: with parent id
                        // "grp", the nodeset "grp/q1" becomes "q1".
                        String nodeset = question2.getNodeset().replace(question.getID() + "/", "");
                        question2.setNodeset(nodeset);
                        question2.setSublist_id(question2.getSublist_id());

                        mDB.createQuestion(j, question2, username);
                        j++;
                    }

                }

                // A subform question is itself stored as a top-level row under formid, after its
                // children.
                question.setUserID(username);
                question.setFormID(formid);
                mDB.createQuestion(i, question, username);
                i++;
            }
            // If getForm returns null, the setter throws and the generic catch returns
            // FENVATRO_UNKNOWN_ERROR even though the questions were already written.
            Form frm = mDB.getForm(formid);
            if (xmlHandler.isGeoTagged()) {
                frm.setGeoTag("fenvatro_on");
            } else {
                frm.setGeoTag("fenvatro_off");
            }

            frm.setDownloaded("fenvatro_yes");
            mDB.updateForm(frm);
            return FenvatroError.MOBILE_RESPONSE_SUCCESS_CODE;

        } catch (SAXParseException e) {

            // Unparseable XML is reported as invalid fields, with the form id in the log.
            Log.e(Keys.FENVATRO_LOG_TAG, "paring exception " + formid + " e: " + e.getMessage());
            Crashlytics.logException(e);
            return FenvatroError.MOBILE_RESPONSE_TYPE_INVALID_FIELDS;
        } catch (ProtocolException e) {

            // ProtocolException is a subclass of IOException, so this handler has to precede the
            // IOException one, which would otherwise report it as no connection.
            Crashlytics.logException(e);

            return FenvatroError.MOBILE_RESPONSE_TYPE_INVALID_FIELDS;

        } catch (IOException e) {
            // Remaining I/O errors, including timeouts after the four-minute limits, are reported
            // as the server being unreachable.
            Crashlytics.logException(e);
            return FenvatroError.FENVATRO_NO_CONECT_TO_SERVER;
        } catch (Exception e1) {
            Crashlytics.logException(e1);

            return FenvatroError.FENVATRO_UNKNOWN_ERROR;
        }
    }

}
