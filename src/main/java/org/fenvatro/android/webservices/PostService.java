/*
 * Retrofit interface: posts the fields form-encoded to /GetAllFormList and delivers the reply
 * asynchronously to the callback.
 */
package org.fenvatro.android.webservices;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

interface PostService {

	@FormUrlEncoded
	@POST("/GetAllFormList")
	void requestFormList(@FieldMap Map<String, String> post_data, Callback<String> callback);
	
}
