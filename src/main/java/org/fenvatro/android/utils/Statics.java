/*
 * Holds server endpoint strings, process-wide flags for form updates, a network check and builders
 * for registration URLs. Each endpoint is the server base plus a path; the base comes from a
 * system property, with a built-in default, and is fixed once when the class loads.
 */
package org.fenvatro.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.ArrayList;

import org.fenvatro.android.controls.SaveControl;

public class Statics {

	// The server address is a setting: the system property "fenvatro.server" overrides the default.
	public static final String URL_FENVATRO_SERVER = System.getProperty("fenvatro.server", "https://survey-server.example");
	static final String URL_PRODUCTION = URL_FENVATRO_SERVER; 
	static final String URL_DEVELOPER = "http://dev-server.example";
	static final String URL_LOCALHOST = "http://10.0.2.2:8080/fenvatro";
	static final String URL_LOCALHOST_NGROK = "https://tunnel.example/fenvatro";
	

	/**
	 * Public and not final, so any caller can change it for the whole process.
	 */
	public static int MAX_CHUNK_SIZE = 10240;

	/**
	 * trim applies to the path literal alone, before the concatenation.
	 */
	public static String LOGIN_URL = (URL_FENVATRO_SERVER
			+ "/AuthenticateLogin".trim());
	public static String FORMLIST_URL = (URL_FENVATRO_SERVER
			+ "/GetAllFormList".trim());
	public static String UPLOAD_GZIP_URL = (URL_FENVATRO_SERVER
			+ "/mobile/uploadzippeddata".trim());
	public static String UPLOAD_URL = (URL_FENVATRO_SERVER + "/mobile/uploaddata"
			.trim());
	public static String GETFORM_URL = (URL_FENVATRO_SERVER
			+ "/GetSurveyFormWithSubForm".trim());
	
	static RegisterMyReciever reg;
	/**
	 * Ends in "?" so that the builders below can append query parameters directly.
	 */
	static String URL_REGISTER = URL_FENVATRO_SERVER + "/appId/register?";
	static String URL_UNREGISTER = URL_FENVATRO_SERVER + "/appId/delete?";
	public static String GET_TOKEN_URL =URL_FENVATRO_SERVER + "/mobileApi/login?";
	
	/*
	 * Cache of the ids of forms that are updateable.
	 */
	public static ArrayList<Long> updateAbleForms = null;
	
	/**
	 * Static and shared across the process; these flags keep their values until something changes
	 * them or the process ends.
	 */
	public static boolean isUpdateRequired = false;
	public static boolean isUpdateNowSelected = false;
	public static boolean isLaterSelected = false;
	public static boolean isUpdateFormList = false;

	/**
	 * Returns true only when there is an active network that is both available and connected; no
	 * active network gives false.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			if (ni.isAvailable() && ni.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the registration URL for the saved user.
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getRegistertionURL(Context ctx) {
		// The user name and password pass through Uri.encode, so spaces or & cannot break the
		// query; for example, "a b&c" becomes "a%20b%26c".
		SaveControl saveControl = new SaveControl(ctx);
		reg=new RegisterMyReciever(ctx);

			return URL_REGISTER + "registrationid="
					+reg.getRegistrationId(ctx) + "&userid=" + Uri.encode(saveControl.getUserName()) + "&password="
					+ Uri.encode(saveControl.getPassword());
	}

	/**
	 * Builds the unregistration URL.
	 * 
	 * @param ctx
	 * @param userId
	 * @param pass
	 * @return
	 */
	public static String getUnRegistertionURL(Context ctx,String userId,String pass) {
		// Builds the same query shape as registration, but from the user and password passed in
		// rather than the saved ones.
		reg=new RegisterMyReciever(ctx);
		return URL_UNREGISTER + "registrationid=" + reg.getRegistrationId(ctx) + "&userid="
				+ Uri.encode(userId) + "&password=" + Uri.encode(pass);
	}
}
