/*
 * Maps numeric response codes to typed errors, each carrying a string resource id for its
 * user-facing text. getError turns a code into a constant and falls back to the unknown error for
 * any code it does not list. getDescription resolves the text through the application instance, so
 * the application must exist before it is called. Codes in the 400s, 600s and 700s sit alongside
 * the codes 0, 1 and 2.
 */
package org.fenvatro.android.utils;

import org.fenvatro.android.FenvaTroApplication;
import org.fenvatro.android.R;

public enum FenvatroError {

    MOBILE_RESPONSE_ERROR_IN_DOWNLOAD (400, R.string.error_downloading),
    MOBILE_RESPONSE_SURVEYNOTEXIST (401, R.string.error_doesnt_exist),
    MOBILE_RESPONSE_NODOWNLOAD_PERMISSION (402, R.string.error_no_permissions),
    MOBILE_RESPONSE_TYPE_ACCT_LIMIT (403, R.string.error_max_limit),
    MOBILE_RESPONSE_TYPE_ERROR_IN_DESIGN (405, R.string.error_in_design),
    /**
     * Code 600 maps to a success text even though it lives in this error type, so a successful
     * lookup does not by itself mean a failure.
     */
    MOBILE_RESPONSE_SUCCESS_CODE(600, R.string.error_success),
    MOBILE_RESPONSE_TYPE_INVALIDUSER(601, R.string.error_invalid_user_pas),
    MOBILE_RESPONSE_TYPE_DBERROR(602, R.string.error_database),
    MOBILE_RESPONSE_TYPE_SURVEYNOTEXIST(603, R.string.error_survey_not),
    MOBILE_RESPONSE_TYPE_USER_NEW(604, R.string.error_unknown),
    MOBILE_RESPONSE_TYPE_NO_DOWNLOAD_PERMISSION(605, R.string.error_no_download_permissions),
    MOBILE_RESPONSE_TYPE_INVALID_FIELDS(606, R.string.error_invalid_param),
    MOBILE_RESPONSE_TYPE_USER_VALID(700, R.string.error_valid_user),
    MOBILE_RESPONSE_TYPE_INVALIDUSER_FOR_FORMLIST(701, R.string.error_invalid_user),
    MOBILE_RESPONSE_TYPE_DBERROR_FOR_FORMLIST(702, R.string.error_db_form),
    MOBILE_RESPONSE_TYPE_SURVEYNOTEXIST_FOR_FORMLIST(703, R.string.error_no_form),
    /**
     * Code 0 has no case in getError. It reaches the default branch, like any unlisted code such
     * as 404 or 999, and so still yields this constant.
     */
    FENVATRO_UNKNOWN_ERROR(0, R.string.error_no),
    FENVATRO_NO_ANSWER_ERROR(1, R.string.error_no_answer),
    FENVATRO_NO_CONECT_TO_SERVER(2, R.string.error_connection);


    private final int code;
    /**
     * Holds a string resource id, not text; getDescription loads the text on each call.
     */
    private final int description;

    private FenvatroError(int code, int description) {
        this.code  = code;
        this.description = description;
    }

    public String getDescription() { return FenvaTroApplication.getInstance().getString(description); }

    public int getCode() {
        return code;
    }

    /**
     * Uses a switch on the code rather than a search over values(), so each case must match its
     * constant's code by hand. A new constant without a matching case is never returned; getError
     * falls back to the unknown error instead. For example, getError(605) returns
     * MOBILE_RESPONSE_TYPE_NO_DOWNLOAD_PERMISSION, and getCode() on that constant gives 605 back.
     */
    public static FenvatroError getError(int code) {
        FenvatroError result;

        switch (code) {
            case 400:
                result = MOBILE_RESPONSE_ERROR_IN_DOWNLOAD;
                break;
            case 401:
                result = MOBILE_RESPONSE_SURVEYNOTEXIST;
                break;
            case 402:
                result = MOBILE_RESPONSE_NODOWNLOAD_PERMISSION;
                break;
            case 403:
                result = MOBILE_RESPONSE_TYPE_ACCT_LIMIT;
                break;
            case 405:
                result = MOBILE_RESPONSE_TYPE_ERROR_IN_DESIGN;
                break;
            case 600:
                result = MOBILE_RESPONSE_SUCCESS_CODE;
                break;
            case 601:
                result = MOBILE_RESPONSE_TYPE_INVALIDUSER;
                break;
            case 602:
                result = MOBILE_RESPONSE_TYPE_DBERROR;
                break;
            case 603:
                result = MOBILE_RESPONSE_TYPE_SURVEYNOTEXIST;
                break;
            case 604:
                result = MOBILE_RESPONSE_TYPE_USER_NEW;
                break;
            case 605:
                result = MOBILE_RESPONSE_TYPE_NO_DOWNLOAD_PERMISSION;
                break;
            case 606:
                result = MOBILE_RESPONSE_TYPE_INVALID_FIELDS;
                break;
            case 700:
                result = MOBILE_RESPONSE_TYPE_USER_VALID;
                break;
            case 701:
                result = MOBILE_RESPONSE_TYPE_INVALIDUSER_FOR_FORMLIST;
                break;
            case 702:
                result = MOBILE_RESPONSE_TYPE_DBERROR_FOR_FORMLIST;
                break;
            case 703:
                result = MOBILE_RESPONSE_TYPE_SURVEYNOTEXIST_FOR_FORMLIST;
                break;
            case 1:
                result = FENVATRO_NO_ANSWER_ERROR;
                break;
            case 2:
                result = FENVATRO_NO_CONECT_TO_SERVER;
                break;
            default:
                result = FENVATRO_UNKNOWN_ERROR;
                break;
        }

        return result;
    }
}
