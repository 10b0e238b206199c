/*
 * Wraps the app's private SharedPreferences file, which holds login details, the list sort order
 * and option flags. The constructor opens the file, keeps one Editor for all setters, and calls
 * reload so the fields match what is stored. Getters return only the cached fields, so a caller
 * calls reload to see values that another SaveControl has written. On a fresh install the defaults
 * are empty strings, user ID -1, alphabetical sort and every flag false.
 */
package org.fenvatro.android.controls;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

/**
 * Caches the FENVATRO_PREFERENCE values in fields; every setter writes through synchronously with
 * commit() before updating its field.
 */
public class SaveControl implements Serializable {

    private String userName;
    private String password;
    private long userID;
    /**
     * This initializer is overwritten when the constructor calls reload.
     */
    private int sortBy = SORT_ALPHABETICAL;
    private boolean autoupload;
    private boolean remember;
    private boolean hideSkip;
    private String accessToken;

    // Private Objects
    private final SharedPreferences prefs;
    /**
     * A single editor is reused by every setter; each commit writes the keys put since the
     * previous commit.
     */
    private final SharedPreferences.Editor edt;

    private final Context mContext;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        edt.putString("USERNAME", userName);
        edt.commit();
        this.userName = userName;
    }

    /**
     * Codes stored under the SORT key; the form list fragments map them onto FormSort types.
     */
    public static final int SORT_ALPHABETICAL = 0;
    public static final int SORT_RECENTLY_USED = 1;
    public static final int SORT_UNSENT_DATA = 2;

    public SaveControl(Context ctx) {
        prefs = ctx.getSharedPreferences("FENVATRO_PREFERENCE",
                Context.MODE_PRIVATE);
        edt = prefs.edit();
        mContext = ctx;
        // Runs last, after prefs has been assigned, because reload reads from it.
        reload();
    }

    // Load preference form file
    public void reload() {

        userName = prefs.getString("USERNAME", "");
        password = prefs.getString("PASSWORD", "");
        // -1 means that no user ID has been stored yet.
        userID = prefs.getLong("USERID", -1L);
        sortBy = prefs.getInt("SORT", SORT_ALPHABETICAL);
        autoupload = prefs.getBoolean("AUTO_UPLOAD", false);
        remember = prefs.getBoolean("REMEMBER", false);
        hideSkip = prefs.getBoolean("HIDE_SKIP", false);
        accessToken = prefs.getString("TOKEN", "");
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        edt.putString("PASSWORD", password);
        edt.commit();
        this.password = password;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        edt.putLong("USERID", userID);
        edt.commit();
        this.userID = userID;
    }

    public int getSortBy() {
        return sortBy;
    }

    public void setSortBy(int sortBy) {
        edt.putInt("SORT", sortBy);
        edt.commit();
        this.sortBy = sortBy;
    }

    public boolean isAutoupload() {
        return autoupload;
    }

    public void setAutoupload(boolean autoupload) {
        edt.putBoolean("AUTO_UPLOAD", autoupload);
        edt.commit();
        this.autoupload = autoupload;
    }

    public boolean isRemember() {

        return remember;
    }

    public void setRemember(boolean remember) {
        edt.putBoolean("REMEMBER", remember);
        edt.commit();
        this.remember = remember;
    }

    public boolean isHideSkip() {

        return hideSkip;
    }

    public void setHideSkip(boolean hideSkip) {
        edt.putBoolean("HIDE_SKIP", hideSkip);
        edt.commit();
        this.hideSkip = hideSkip;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        edt.putString("TOKEN", accessToken);
        edt.commit();
        this.accessToken = accessToken;
    }


}
