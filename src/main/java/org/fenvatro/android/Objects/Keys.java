/*
 * Collects shared constants: string keys whose values mostly equal their names, two date formats,
 * the log tag, the permission request codes and a storage folder path. Most of the String fields
 * are not final, so any code can reassign them at runtime.
 */
package org.fenvatro.android.Objects;

import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Keys {
    public static String FORM_ID = "FORM_ID";
    public static String SUBFORM_ID = "SUBFORM_ID";
    public static String CURRENT_SUBFORM_RECORD_ID = "CURRENT_SUBFORM_RECORD_ID";

    public static String CURRENT_RECORD_ID = "CURRENT_RECORD_ID";
    public static String FORM_TITLE = "FORM_TITLE";
    public static String ATTEMPT = "ATTEMPT";
    public static String START_TIME = "START_TIME";
    public static String POS = "POS";
    public static String SUBFORM_POS = "SUBFORM_POS";
    public static String SUBFORM_ATT = "SUBFORM_ATT";
    public static String SUBFORM_KEY = "SUBFORM_KEY";
    public static String FILTEREDLIST = "FILTEREDLIST";
    public static String CAPTURED_IMAGE_PATH = "captured_image_path";
    public static String CAPTURED_IMAGE_QUESTION_NAME = "captured_image_question_name";
    public static String CAPTURE_IMAGE = "captured_image";



    /**
     * The value starts with a space, so a lookup must use this field and not a typed literal
     * without the space.
     */
    public static String SUBFORM_LABEL = " SUBFORM_LABEL";
    public static String IMAGEPATH = "IMAGEPATH";
    public static String SUBIMAGEPATH = "SUBIMAGEPATH";

    public static String CURRENT_FORM_POS = "CURRENT_FORM_POS";
    public static String isDataChanged = "isDataChanged";
    public static String FROM_REVIEW = "FROM_REVIEW";
    public static final String FENVATRO_LOG_TAG = "fenvatro_logs";
    public static String PARENT_FORM_ATTEMPT_ID = "PARENT_FORM_ATTEMPT_ID";
    public static String LAST_RECORD_TIME = "LAST_RECORD_TIME";
    public static String LAST_SUBMIT_TIME = "LAST_SUBMIT_TIME";
    /**
     * Created once when the class loads, using the default locale at that moment. The pattern is a
     * four-digit year, two-digit month and day, then 24-hour time down to seconds. The dateformat
     * below gives only day-month-year.
     */
    public static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public static SimpleDateFormat dateformat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    public static String PRESET_FILTER = "PRESET_FILTER";


    /**
     * Request codes 10, 11 and 13 are distinct, so a permission result can be matched to the
     * request that caused it.
     */
    public static final int MY_PERMISSIONS_ACCESS_FINE_LOCATION = 10;
    public static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 11;

    public static String LOCATION_PERMISSION = "LOCATION_PERMISSION";
    public static String ENDFORM = "ENDFORM";
    public static String LATITUDE_TAG = "LATITUDE_TAG";
    public static String LONGITUDE_TAG = "LONGITUDE_TAG";
    public static final String ALTIITUDE_TAG = "ALTIITUDE_TAG";
    public static final String ACCURACY_TAG= "ACCURACY_TAG";
    /**
     * Worked out once, when the class loads, from the external storage directory, and then reused.
     */
    public static String IBIS_FOLDER = Environment.getExternalStorageDirectory().toString() + "/fenvatroFiles/ibs";
    public static final int MY_PERMISSIONS_CAMERA = 13;

}
