/*
 * Sends form-list requests through Retrofit's asynchronous callback API and hands the raw string
 * reply to caller-supplied actions. getPostService builds a new RestAdapter on each call against
 * the configured server URL, with StringConverter so the body arrives as a String. request posts
 * the fields and, in either callback, dismisses the optional progress dialog before running the
 * success or error action.
 */
package org.fenvatro.android.webservices;

import android.app.ProgressDialog;
import android.util.Log;

import java.util.Map;

import org.fenvatro.android.utils.ActionError;
import org.fenvatro.android.utils.ActionSuccess;
import org.fenvatro.android.utils.StringConverter;
import org.fenvatro.android.utils.Statics;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ConnectService {
	
	public static PostService getPostService() {
		RestAdapter restAdapter=new RestAdapter.Builder()
		   	.setEndpoint(Statics.URL_FENVATRO_SERVER)
			.setConverter(new StringConverter())
			.build();
		return restAdapter.create(PostService.class);
	}
	
	public static void request(Map<String,String> post_data,
						final ActionSuccess success,
						final ActionError err,
						final ProgressDialog dialog) {
		PostService service = getPostService();
        service.requestFormList(post_data, new Callback<String>() {
			@Override
	        public void success(String json, Response response) {
        		// A null body is treated as failure; err and dialog are optional, but success must
        		// be non-null whenever a body arrives.
        		if (dialog!=null) dialog.dismiss();
        		if (json !=null) {
					success.action(json);
	            } else {
	                if (err!=null) err.action();
	            }
	        }
			
			@Override
			public void failure(final RetrofitError error) {
				Log.d("Response", "Url" + error.getUrl() + " :" +  error.getLocalizedMessage());
				if (dialog!=null) dialog.dismiss();
				if (err!=null) err.action();
			}
		});
	}

}
