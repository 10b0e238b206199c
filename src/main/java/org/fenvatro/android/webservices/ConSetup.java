/*
 * Builds form-encoded parameter maps for the form server; getFormsList sends the user's
 * credentials, a privatepublic form type and version 2.5 through ConnectService.request, whose
 * callbacks then run the caller's success or error action.
 */
package org.fenvatro.android.webservices;

import java.util.HashMap;
import java.util.Map;

import org.fenvatro.android.utils.ActionError;
import org.fenvatro.android.utils.ActionSuccess;

public class ConSetup {

    public static void loadForms(ActionSuccess success, ActionError err) {

        Map<String, String> post_data = new HashMap<String, String>();
        post_data.put("type", "loadlang");
    }

    public static void getFormsList(String username, String password, ActionSuccess success, ActionError err) {
        Map<String, String> post_data = new HashMap<String, String>();
        post_data.put("userid", username);
        post_data.put("pwd", password);
        post_data.put("formtag", "");
        post_data.put("formtype", "privatepublic");
        post_data.put("version", "2.5");
        // Passing null as the dialog makes ConnectService skip its dismiss step.
        ConnectService.request(post_data, success, err, null);
    }


}
