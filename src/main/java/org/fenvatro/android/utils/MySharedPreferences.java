/*
 * Reads and writes app settings in the default shared preferences. It keeps one editor from the
 * constructor and commits synchronously after each write. Besides device and notification
 * settings, it tracks per-form update state keyed by form id, plus the last form id and the form
 * id waiting to be updated.
 */
package org.fenvatro.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MySharedPreferences {

	SharedPreferences.Editor editor;
	SharedPreferences sp;

	@SuppressLint("CommitPrefEdits")
	public MySharedPreferences(Context context) {

		sp = PreferenceManager.getDefaultSharedPreferences(context);
		editor = sp.edit();
	}

	public String getDeviceType() {
		return sp.getString("devicetype", "");

	}

	public void setDeviceType(String type) {
		editor.putString("devicetype", type);
		commit();
	}

	public String getDeviceGoogleRegistrationToken() {
		// Returns null when no token has been saved, unlike getDeviceType, which falls back to an
		// empty string.
		return sp.getString("token", null);
	}

	public void setDeviceGoogleRegistrationToken(String token) {
		editor.putString("token", token);
		commit();
	}

	public boolean getNotificationFlag() {
		return sp.getBoolean("fromnitification", false);
	}

	public void setNotificationFlag(boolean flag) {
		editor.putBoolean("fromnitification", flag);
		commit();
	}

	private void commit() {
		// commit writes to disk synchronously, blocking the calling thread until it is done.
		editor.commit();
	}

	public long getLastModifiedDate(long formId) {
		// The key is built from the form id, so form 12 uses "lastmod12"; -1 means no date has
		// been saved.
		return sp.getLong("lastmod" + formId, -1);
	}

	public void setLastModifiedDate(long formId, long lastModifiedDate) {
		editor.putLong("lastmod" + formId, lastModifiedDate);
		commit();
	}

	public boolean getIsUpdateRequired(long formId) {
		// The key is just the id as text, so form 12 uses the key "12".
		return sp.getBoolean(formId + "", false);
	}

	public void setIsUpdateRequired(long formId, boolean isUpdateRequired) {
		editor.putBoolean(formId + "", isUpdateRequired);
		commit();
	}

	public boolean getIsFormListUpdateRequired() {
		return sp.getBoolean("FormListRefresh", false);
	}

	public void setIsFormListUpdateRequired(boolean isUpdateRequired) {
		editor.putBoolean("FormListRefresh", isUpdateRequired);
		commit();
	}
	
	public long getLastFormId() {
		return sp.getLong("lastFormId", -1);
	}

	public void setLastFormId(long lastFormId) {
		editor.putLong("lastFormId", lastFormId);
		commit();
	}
	
	public boolean getIsFormUpdating() {
		// Defaults to true, so before any write a form is treated as updating.
		return sp.getBoolean("isUpdating", true);
	}

	public void setIsFormUpdating(boolean isUpdating) {
		editor.putBoolean("isUpdating", isUpdating);
		commit();
	}
	
	public long getFormIdToUpdate() {
		return sp.getLong("FormIdToUpdate", -1);
	}

	public void setFormIdToUpdate(long lastFormId) {
		editor.putLong("FormIdToUpdate", lastFormId);
		commit();
	}

}
