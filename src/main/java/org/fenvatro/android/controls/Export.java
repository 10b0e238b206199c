/*
 * Turns one stored form attempt into an XML document and delivers it in one of three ways: written
 * to a file on external storage, returned as a string, or gzipped and posted over HTTP. buildXML
 * does the core work. It reads the attempt's answers through DBAdapter, writes a meta block
 * (credentials, form id, times, a uuid, an optional geotag), then writes one element per answer,
 * with subforms, sublists and images as nested elements. Images are re-encoded as JPEG and
 * embedded in Base64, and their names are made relative to the album directory picked in the
 * constructor. With send set, building also stores a submit time for the attempt in the database,
 * so it has a side effect.
 */
package org.fenvatro.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.fenvatro.android.Objects.Attempt;
import org.fenvatro.android.Objects.Form;
import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.Objects.Question;
import org.fenvatro.android.Objects.QuestionExtra;
import org.fenvatro.android.R;
import org.fenvatro.android.adapters.DBAdapter;
import org.fenvatro.android.multimedia.AlbumStorageDirFactory;
import org.fenvatro.android.multimedia.BaseAlbumDirFactory;
import org.fenvatro.android.multimedia.FroyoAlbumDirFactory;
import org.fenvatro.android.multimedia.ImageProcessor;
import net.iharder.Base64;
import org.fenvatro.android.utils.EscapeCharacters;
import org.fenvatro.android.utils.Statics;

public class Export {

    /**
     * Chooses how the album directory is resolved; GetImageNameFromPath relies on it to strip that
     * directory from image paths, so it must be set before any image answer is written.
     */
    AlbumStorageDirFactory mAlbumStorageDirFactory = null;

    private final Context context;
    LastStatusSaveControl statussave;

    // Constructor
    public Export(Context c) {
        this.context = c;
        statussave = new LastStatusSaveControl(context);

        // Devices at FROYO or later get FroyoAlbumDirFactory, older ones BaseAlbumDirFactory.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
        else
            mAlbumStorageDirFactory = new BaseAlbumDirFactory();

    }

    // Export a single attempt as an XML file on external storage
    public boolean exportToFile(Attempt attem) {
        // Builds with isAPI and send both false, so the file carries the email but no password and
        // the attempt's submit time is not written to the database.
        SaveControl save = new SaveControl(context);

        boolean result = false;
        try {
            String data = buildXML(attem, save, false, false);
            // With no stored form the title stays empty, so the file name starts with "-".
            String formName = "";
            Form form = (new DBAdapter(context)).getForm(attem.getFormID());
            if(form != null)
                formName = form.getTitle();

            // The date in the file name comes from the attempt's own time, not from the moment of
            // export.
            Calendar calen = Calendar.getInstance();
            calen.setTimeInMillis(attem.getTime());
            String dateTime = Keys.format.format(calen.getTime());

            // buildXML returns null for a form with no questions; then no file is written and the
            // result stays false. Example: title "Survey", form id 7 gives "Survey-7_<formatted
            // time>.xml" under fenvatro-exports/<user>/.
            if(data != null)
                result = writeToFile(data, Environment.getExternalStorageDirectory() + "/fenvatroFiles/fenvatro-exports/" + save.getUserName() + "/", formName + "-" + attem.getFormID() + "_" + dateTime + ".xml");
        } catch (Exception e) {
            // Any failure while building or writing ends up here and the method returns false.
            Crashlytics.log(e.getMessage());
            e.printStackTrace();
        }

        return result;
    }
    /**
     * Builds in API mode with send set, so meta carries the access token and user id instead of
     * email and password. Returns "" if building throws and null if the form has no questions.
     */
    public String exportToSuccinct(Attempt attempt){
        SaveControl save = new SaveControl(context);
        String xml= "" ;
        try {
            xml = this.buildXML(attempt, save, true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xml ;
    }


    // Build the XML for an attempt; returns null when the form has no questions. Only a record
    // being sent (upload, Succinct) records its submit time, and an upload carries the password.
    public String buildXML(Attempt attem, SaveControl save, boolean isAPI, boolean send) {

        // One adapter is used for the question list, the subform lookups and the submit-time
        // update.
        DBAdapter dbAdapter = new DBAdapter(context);
        // ANDROID_ID goes into the uuid; if it is null, the uuid falls back to user and form ids.
        String device_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Answers are looked up by user name, form id and attempt id together.
        ArrayList<QuestionExtra> questions = dbAdapter.getQuestionExtras(save.getUserName(), attem.getFormID(), attem.getID());

        String xml = null;
        // A null or empty question list leaves xml null, and callers treat that as nothing to
        // export.
        if(questions != null && !questions.isEmpty()) {
            StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            builder.append("\n").append("<form>");
            builder.append("\n\t").append("<meta>");

            if(isAPI){
                builder.append("\n\t\t").append("<accesstoken>"+save.getAccessToken()+"</accesstoken>") ;
                builder.append("\n\t\t").append("<userid>"+save.getUserName()+"</userid>") ;
            }else {
                // The password is written, escaped, only for a non-API record that is being sent.
                if(send)
                    builder.append("\n\t\t").append("<password>" + EscapeCharacters.escape(save.getPassword()) + "</password>") ;
                builder.append("\n\t\t").append("<email>" + save.getUserName() + "</email>") ;
            }
            builder.append("\n\t\t").append("<formid>" + attem.getFormID() + "</formid>") ;
            // If formatting a time throws, the rest of the time elements are skipped and the
            // document is still finished.
            try{

                Calendar calen = Calendar.getInstance();
                calen.setTimeInMillis(attem.getTime());
                long lastSubmitTime = System.currentTimeMillis();
                // In API mode an earlier submit time is reused. Otherwise the current time is
                // written and, only when send is set, stored on the attempt. Example: an API call
                // with a stored time of 0 writes now and saves it, so the next call reuses that
                // value.
                if(isAPI && attem.getLastSubmitTime()>0) {
                    builder.append("\n\t\t").append("<lastsubmittime>" + Keys.format.format(attem.getLastSubmitTime()) + "</lastsubmittime>") ;
                }else {
                    if(send)
                        dbAdapter.updateAttemptSubmit(attem.getID(), lastSubmitTime);
                    builder.append("\n\t\t").append("<lastsubmittime>" + Keys.format.format(lastSubmitTime) + "</lastsubmittime>") ;
                }
                builder.append("\n\t\t").append("<endrecordtime>" + Keys.format.format(attem.getLastrecordtime()) + "</endrecordtime>") ;
                builder.append("\n\t\t").append("<startrecordtime>" + Keys.format.format(attem.getStartRecordTime()) + "</startrecordtime>") ;
            }catch (Exception e){
                Crashlytics.log(e.getMessage());
            }
            builder.append("\n\t\t").append("<version>2.5</version>") ;
            // Example: device id "abc" and attempt 12 give "abc-12"; with no device id, user 3,
            // form 7 and attempt 12 give "3-7-12".
            builder.append("\n\t\t").append("<uuid>" + (device_id!=null?device_id + "-" + attem.getID() : save.getUserID() + "-" + attem.getFormID() + "-" + attem.getID()) + "</uuid>") ;
            String gpsStamp = attem.getGpsStamp();
            if (gpsStamp!=null) {
                // The stamp is "latitude#longitude": "12.5#45.1" gives latitude 12.5 and longitude
                // 45.1. A stamp with fewer than two parts writes no geotag.
                String[] str = gpsStamp.split("#");
                if (str.length>1) {
                    builder.append("\n\t\t").append("<geotag>") ;
                    builder.append("\n\t\t\t").append("<longitude>" + str[1] + "</longitude>") ;
                    builder.append("\n\t\t\t").append("<latitude>" + str[0] + "</latitude>") ;
                    builder.append("\n\t\t").append("</geotag>") ;
                    Log.d("GPS Stamp",str[0]+" : "+str[1]);
                }
            }
            builder.append("\n\t").append("</meta>") ;
            builder.append("\n\t").append("<data>") ;

            for (QuestionExtra questionExtra : questions) {
                // A null answer becomes "" so the length checks below, including the unguarded one
                // in the sublist branch, cannot throw.
                if (questionExtra.getAnswer()==null) questionExtra.setAnswer("");

                // Opening tag; images, subforms and sublists write their own elements
                if(!Question.TYPE_IMAGE.equals(questionExtra.getType())&&!Question.TYPE_SUBFORM.equals(questionExtra.getType())&&!Question.TYPE_SUBLIST.equals(questionExtra.getType()))
                    builder.append("\n\t\t").append("<" + questionExtra.getID() + ">") ;

                // "~" marks an empty value throughout the document; information questions always
                // write it.
                if (Question.TYPE_INFORMATION.equals(questionExtra.getType())){
                    builder.append("~");
                } else if(Question.TYPE_CHECKBOX.equals(questionExtra.getType())){
                    // Example: a stored "a#!&#b#!&#" becomes "a|b|", and dropping the last
                    // character leaves "a|b". An empty answer becomes "~".
                    String ex = questionExtra.getAnswer().replaceAll("#!&#", "|") ;
                    if(ex.length() > 0) {
                        ex = ex.substring(0, ex.length() - 1) ;
                    }else {
                        ex = "~";
                    }
                    builder.append(ex);
                }else if(Question.TYPE_DATE.equals(questionExtra.getType())){
                    try{
                        Calendar calen = Calendar.getInstance();
                        // Date answers are epoch milliseconds; anything unparseable, including "",
                        // is written unchanged by the catch.
                        calen.setTimeInMillis(Long.parseLong(questionExtra.getAnswer()));
                        builder.append(Keys.dateformat.format(calen.getTime())) ;
                    }catch (Exception e){
                        builder.append(questionExtra.getAnswer()) ;
                        Crashlytics.log(e.getMessage());
                    }
                } else if(Question.TYPE_GPS.equals(questionExtra.getType())) {
                    String ex = "~" ;
                    // A "latitude#longitude" answer is written as "longitude,latitude", so
                    // "12.5#45.1" becomes "45.1,12.5". Fewer than two parts gives "~".
                    String[] str = questionExtra.getAnswer().split("#");
                    if (str.length > 1) {
                        ex = str[1] + "," + str[0] ;
                        Log.d("GPS", "ex? "+ex);
                    }

                    builder.append(ex);
                }else  if(Question.TYPE_RADIO.equals(questionExtra.getType()) || Question.TYPE_DROPDOWN.equals(questionExtra.getType())){
                    String ex = "~";
                    // Radio and dropdown values are written unescaped, unlike free-text answers.
                    if (questionExtra.getAnswer() != null && questionExtra.getAnswer().length() > 0)
                        ex = questionExtra.getAnswer() ;

                    builder.append(ex);
                } else if (Question.TYPE_IMAGE.equals(questionExtra.getType())) {
                    // Write image tag information
                    String answer = questionExtra.getAnswer() ;
                    // An image question with no answer writes nothing at all, not even an empty
                    // element.
                    if (questionExtra.getAnswer() != null && questionExtra.getAnswer().length() > 0) {
                                                    builder.append("\n\t\t").append("<dd:image xmlns:dd=\"http://datadyne.org/javarosa\" string-encoding=\"utf-8\" >") ;
                                                    builder.append("\n\t\t\t").append("<question>" + questionExtra.getID() + "</question>") ;
                                                    builder.append("\n\t\t\t").append("<imageName>" + GetImageNameFromPath(answer,save.getUserName()) + "</imageName>") ;
                                                    builder.append("\n\t\t\t").append("<encodedString>") ;
                                                    builder.append("\n\t\t\t").append(EncodeImage(answer)) ;
                                                    builder.append("\n\t\t").append("</encodedString> </dd:image>") ;

                    }
                } else if (Question.TYPE_SUBFORM.equals(questionExtra.getType())) {
                    // Subform question definitions are fetched with the parent attempt id; they
                    // set the column order used for every record.
                    ArrayList<QuestionExtra> subformquestions = dbAdapter.getQuestionExtras(save.getUserName(), questionExtra.getSubform_id(), attem.getID());


                    // Keys are subform record ids, and each value maps question id to stored
                    // answer for that record.
                    Map<String, Map<String, String>> subformAnswers = dbAdapter.getSubformAnswers(questionExtra.getSubform_id(), questionExtra.getAttemID());


                    // Write subform data for each subform entry
                    builder.append("\n\t\t").append("<dd:subform xmlns:dd=\"http://datadyne.org/javarosa\">") ;
                    builder.append("\n\t\t\t").append("<meta>") ;
                    builder.append("\n\t\t\t\t").append("<formid>") ;
                    builder.append(questionExtra.getSubform_id()) ;
                    builder.append("</formid>") ;
                    builder.append("\n\t\t\t\t").append("<question>") ;
                    builder.append(questionExtra.getID()) ;
                    builder.append("</question>") ;
                    builder.append("\n\t\t\t").append("</meta>") ;

                    // Each record becomes its own data element, emitted in the map's iteration
                    // order, with uuid "<recordKey>-<subformId>".
                    Iterator<Map.Entry<String, Map<String, String>>> iterator = subformAnswers.entrySet().iterator();

                    while(iterator.hasNext()) {
                        Map.Entry<String, Map<String, String>> thisEntry = iterator.next();
                        Object currentSubformRecord = thisEntry.getKey();
                        builder.append("\n\t\t\t").append("<data>") ;
                        builder.append("\n\t\t\t\t").append("<uuid>");
                        builder.append(currentSubformRecord + "-" + questionExtra.getSubform_id());
                        builder.append("</uuid>");
                        // get answers of this subform record
                        Map<String, String> subformAnswer = thisEntry.getValue();

                        // for each question in the subform:
                        for (QuestionExtra SubExtra : subformquestions) {

                            // add ID to xml data:
                            if(!Question.TYPE_IMAGE.equals(SubExtra.getType())&&!Question.TYPE_SUBLIST.equals(SubExtra.getType()))
                                builder.append("\n\t\t\t\t").append("<" + SubExtra.getID() + ">") ;


                            if (Question.TYPE_INFORMATION.equals(SubExtra.getType())){
                                builder.append("~");
                            } else if (Question.TYPE_CHECKBOX.equals(SubExtra.getType())) {

                                // Same separator handling as the top-level checkbox, but the map
                                // lookup may return null, which also gives "~".
                                String ex = subformAnswer.get(SubExtra.getID()) ;
                                if (ex != null) ex = ex.replaceAll("#!&#", "|") ;
                                if(ex != null && ex.length() > 0)
                                    ex = ex.substring(0, ex.length() - 1) ;
                                else
                                    ex = "~";

                                builder.append(ex);
                            } else if(Question.TYPE_DATE.equals(SubExtra.getType())){
                                try{
                                    Calendar calen = Calendar.getInstance();
                                    // A value that does not parse as milliseconds is appended as
                                    // it is.
                                    calen.setTimeInMillis(Long.parseLong(subformAnswer.get(SubExtra.getID())));
                                    builder.append(Keys.dateformat.format(calen.getTime())) ;
                                }catch (Exception e){
                                    builder.append(subformAnswer.get(SubExtra.getID())) ;
                                    Crashlytics.log(e.getMessage());
                                }
                            } else if (Question.TYPE_GPS.equals(SubExtra.getType())) {
                                String ex = "~" ;

                                // Absent or malformed locations fall back to "~", as in the
                                // top-level GPS case.
                                String locData = subformAnswer.get(SubExtra.getID());
                                if (locData != null) {
                                    String[] str = locData.split("#") ;
                                    if (str.length > 1) {
                                        ex = str[1] + "," + str[0];
                                        Log.d("GPS", "ex? "+ex);
                                    }
                                }

                                builder.append(ex);

                            } else if (Question.TYPE_RADIO.equals(SubExtra.getType()) || Question.TYPE_DROPDOWN.equals(SubExtra.getType())) {
                                String ex = "~";
                                if (subformAnswer.get(SubExtra.getID()) != null && subformAnswer.get(SubExtra.getID()).length() > 0)
                                    ex = subformAnswer.get(SubExtra.getID()) ;

                                builder.append(ex);
                            } else if (Question.TYPE_IMAGE.equals(SubExtra.getType())) {
                                // Subform images use the same element layout as top-level images.
                                String answer = subformAnswer.get(SubExtra.getID()) ;

                                if (answer!= null && answer.length() > 0) {
                                                                    builder.append("\n\t\t").append("<dd:image xmlns:dd=\"http://datadyne.org/javarosa\" string-encoding=\"utf-8\" >") ;
                                                                    builder.append("\n\t\t\t").append("<question>" + SubExtra.getID() + "</question>") ;
                                                                    builder.append("\n\t\t\t").append("<imageName>" + GetImageNameFromPath(answer,save.getUserName()) + "</imageName>") ;
                                                                    builder.append("\n\t\t\t").append("<encodedString>") ;
                                                                    builder.append("\n\t\t\t").append(EncodeImage(answer)) ;
                                                                    builder.append("\n\t\t").append("</encodedString> </dd:image>") ;
                                }
                            } else if (Question.TYPE_SUBLIST.equals(SubExtra.getType())) {
                                String answer = subformAnswer.get(SubExtra.getID()) ;

                                if (answer != null && answer.length() > 0) {
                                    // Subform sublists nest inside the current record's data
                                    // element.
                                    appendSublist(builder, SubExtra.getID(), SubExtra.getSublist_id(), answer);
                                }

                            }else if(Question.TYPE_INTEGER.equals(SubExtra.getType()) || Question.TYPE_DECIMAL.equals(SubExtra.getType())){
                                String ex = "~" ;
                                if (subformAnswer.get(SubExtra.getID()) != null && subformAnswer.get(SubExtra.getID()).length() > 0) {
                                    ex = subformAnswer.get(SubExtra.getID()) ;
                                }
                                builder.append(ex);

                            }else if(Question.TYPE_STRING.equals(SubExtra.getType())){
                                String ex = "~" ;
                                // Only string answers are escaped here; subform question types not
                                // matched above get an empty element.
                                if (subformAnswer.get(SubExtra.getID()) != null && subformAnswer.get(SubExtra.getID()).length() > 0)
                                    ex = EscapeCharacters.escape(subformAnswer.get(SubExtra.getID())) ;

                                builder.append(ex);
                            }

                            // write closing element tag for the question
                            if(!Question.TYPE_IMAGE.equals(SubExtra.getType())&&!Question.TYPE_SUBLIST.equals(SubExtra.getType()))
                                builder.append("</" + SubExtra.getID() + ">") ;
                        }

                        // Close this subform record
                        builder.append("\n\t\t\t").append("</data>") ;
                    }
                    builder.append("\n\t\t").append("</dd:subform>");
                } else if (Question.TYPE_SUBLIST.equals(questionExtra.getType())) {
                    String answer = questionExtra.getAnswer() ;
                    // The answer is non-null here because of the earlier normalisation to "".
                    if (answer.length() > 0) {
                        appendSublist(builder, questionExtra.getID(), questionExtra.getSublist_id(), answer);
                    }
                } else {
                    // Any other type is treated as free text: escaped, or "~" when empty.
                    if (questionExtra.getAnswer() != null && questionExtra.getAnswer().length() > 0)
                        builder.append(EscapeCharacters.escape(questionExtra.getAnswer())) ;
                    else
                        builder.append("~");
                }





                // write closing tag
                if(!Question.TYPE_IMAGE.equals(questionExtra.getType())&&!Question.TYPE_SUBFORM.equals(questionExtra.getType())&&!Question.TYPE_SUBLIST.equals(questionExtra.getType()))
                    builder.append("</" + questionExtra.getID() + ">") ;
            }

            builder.append("\n\t").append("</data>") ;
            builder.append("\n").append("</form>") ;

            xml = builder.toString();


        }

        return xml ;
    }

    /**
     * Removes every occurrence of the album directory's absolute path, so "<albumDir>/img1.jpg"
     * becomes "/img1.jpg"; a path outside that directory is returned unchanged.
     */
    private String GetImageNameFromPath(String path, String user){

        File imageDir = mAlbumStorageDirFactory.getAlbumStorageDir(context.getString(R.string.app_name));
        String dir = imageDir.getAbsolutePath();
        return path.replace(dir, "");
    }


    /**
     * Returns false only when both the named file and the timestamp-named fallback fail to write.
     */
    public boolean writeToFile(String value, String direct, String fileName){
        boolean success = true;
        File logFile = new File(direct + fileName);

        File folder = new File(direct) ;
        // The mkdirs result is ignored; if the directory cannot be made, createNewFile throws and
        // the fallback runs.
        folder.mkdirs() ;

        // Replace any existing file
        logFile.delete();
        try {
            logFile.createNewFile();
            // Append mode is harmless because the file was just deleted and recreated empty.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(value);
            buf.close();
        }
        // Fall back to a timestamp-named file
        catch (IOException e) {
            Crashlytics.log(e.getMessage());
            e.printStackTrace();
            // The fallback goes into the same directory, named by the current milliseconds, e.g.
            // "1700000000000.xml".
            final File fallbackFile = new File(direct + System.currentTimeMillis() + ".xml");
            try {
                fallbackFile.createNewFile();
                BufferedWriter buf = new BufferedWriter(new FileWriter(fallbackFile, true));
                buf.append(value);
                buf.close();
            }
            catch (Exception e1) {
                Crashlytics.log(e.getMessage());
                e.printStackTrace();
                success = false;
            }
        }
        return success;
    }

    /**
     * Like exportToFile, but writes to fenvatro-data and leaves the form id out of the name, so an
     * existing file with the same title and time is replaced.
     */
    public boolean SaveTmp(Attempt attem) {
        SaveControl save = new SaveControl(context);

        boolean result = false;
        try {
            String data = buildXML(attem, save, false, false);
            String formName = "";
            Form form = (new DBAdapter(context)).getForm(attem.getFormID());
            if(form != null)
                formName = form.getTitle();

            Calendar calen = Calendar.getInstance();
            calen.setTimeInMillis(attem.getTime());
            String dateTime = Keys.format.format(calen.getTime());

            if(data != null)
                result = writeToFile(data, Environment.getExternalStorageDirectory() + "/fenvatroFiles/fenvatro-data/" + save.getUserName() + "/", formName + "-" + dateTime + ".xml");
            else
                result = false;

        } catch (Exception e) {
            Crashlytics.log(e.getMessage());
        }

        return result;
    }

    public String upload(Attempt attem) {
        // The body is gzipped XML, labelled as UTF-8 XML with a gzip content encoding.
        MediaType MEDIA_TYPE_XML = MediaType.parse("application/xml; charset=utf-8");

        OkHttpClient client = new OkHttpClient();
        String result;
        try
        {
            Request request;
            if (DetectIbisApp.isInstalled(context)) {
                // Building with send set includes the password and stores the submit time before
                // any network call is made.
                String content = buildXML(attem, new SaveControl(context), false, true);
                ByteArrayOutputStream arr = new ByteArrayOutputStream();
                OutputStream zipper = new GZIPOutputStream(arr);
                // If the form has no questions, content is null; the exception is caught below and
                // the result is "Unknown exception.".
                byte[] data = content.getBytes("UTF-8");
                zipper.write(data);
                // Closing the gzip stream writes its trailer; reading arr before this would give
                // an incomplete stream.
                zipper.close();
                RequestBody body = RequestBody.create(MEDIA_TYPE_XML, arr.toByteArray());
                request = new Request.Builder()
                        .url(Statics.UPLOAD_GZIP_URL)
                        .post(body)
                        .header("Content-Encoding", "gzip")
                        .build();
            } else {
                String content = buildXML(attem, new SaveControl(context), false, true);
                ByteArrayOutputStream arr = new ByteArrayOutputStream();
                OutputStream zipper = new GZIPOutputStream(arr);
                byte[] data = content.getBytes("UTF-8");
                zipper.write(data);
                zipper.close();
                RequestBody body = RequestBody.create(MEDIA_TYPE_XML, arr.toByteArray());
                request = new Request.Builder()
                        .url(Statics.UPLOAD_GZIP_URL)
                        .post(body)
                        .header("Content-Encoding", "gzip")
                        .build();
            }
            // execute is synchronous, so the calling thread blocks until the server answers or the
            // call fails.
            Response response = client.newCall(request).execute();

            // The response body is returned whatever the HTTP status, so callers must read the
            // text to tell success from failure.
            result = response.body().string();
            Log.d("Export", "buildXML: location:F " + result);
        }
        catch (IOException e){
            Crashlytics.logException(e);
            Log.e("ERROR","error uploading "+e.getMessage());
            // Any I/O failure, including on the request itself, is reported with this fixed
            // message instead of an exception.
            result = "No connection to the server.";
        }
        catch (Exception e){
            Crashlytics.logException(e);
            Log.e("ERROR","error uploading "+e.getMessage());
            result = "Unknown exception.";
        }

        return result;
    }


    // Writes a sublist answer: each chosen record id followed by the sublist id
    private void appendSublist(StringBuilder builder, String questionID, Long sublistID, String answer) {
        // split answer string into individual answers
        String[] options = answer.split("#") ;
        builder.append("\n\t\t").append("<dd:sublist xmlns:dd=\"http://datadyne.org/javarosa\" string-encoding=\"utf-8\" >")  ;
        builder.append("\n\t\t\t").append("<question>" + questionID + "</question>") ;
        builder.append("\n\t\t\t").append("<record>") ;
        for (int k=0; k < options.length; k++) {
            // append each sublist item with its sublist id
            builder.append(options[k] + "-" + sublistID + "#") ;
        }
        builder.append("</record>") ;
        builder.append("\n\t\t").append("</dd:sublist>");
    }

    public String EncodeImage(String path) {
        String imageEncode = "";
        try {
            new ImageProcessor();
            // Decoding goes through ImageProcessor, which returns null for a file it cannot read.
            Bitmap image = ImageProcessor.decodedBitmapFromFile(path);
            // a missing or undecodable file encodes as nothing
            if (image != null) {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                // Re-compressing at JPEG quality 100 means the embedded bytes come from the
                // decoded bitmap, not from the original file.
                image.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
                byte[] b = byteStream.toByteArray();

                imageEncode = Base64.encodeBytes(b);
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return imageEncode;
    }
}
