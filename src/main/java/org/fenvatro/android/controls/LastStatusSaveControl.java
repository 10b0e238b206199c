/*
 * Setters update their cached field and commit at once through one shared editor. Getters return
 * only the cached field, so values written through another instance show up here only after
 * reload. Most keys are literal strings, while the rest come from Keys constants.
 */
package org.fenvatro.android.controls;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

import org.fenvatro.android.Objects.Keys;

/**
 * Keeps the last screen and form state in the "FENVATRO_PREFERENCE" shared preferences, holding each
 * value in a field and writing it through on every set.
 */
public class LastStatusSaveControl
        implements Serializable {

    /**
     * The editor is created once and reused by every setter. commit writes synchronously, so each
     * setter blocks until the change is stored.
     */
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor edt;
    private final Context mContext;

    private int screen;
    /**
     * reload falls back to 0 for the screen, which equals SCREEN_FORM_ADD_RECORD, not
     * SCREEN_FORM_MAIN.
     */
    public static final int SCREEN_FORM_MAIN=-1;
    public static final int SCREEN_FORM_ADD_RECORD=0;
    public static final int SCREEN_QUESTION_DETAIL=1;
    public static final int SCREEN_FORM_REVIEW=2;

    private boolean isCloseAccidently;
    private boolean isReview;
    private int questionDetailPos;
    /**
     * On reload, formID and attempt default to -1. subformID is not read by reload, so it stays 0
     * in a new instance until setSubformID is called.
     */
    private long formID;
    private long subformID;
    private long attempt;
    private String dataretrieved;
    private String filteredList;

    public String getSubform_label() {
        return subform_label;
    }

    public void setSubform_label(String subform_label) {
        this.subform_label = subform_label;
        edt.putString(Keys.SUBFORM_LABEL,subform_label);
        edt.commit();
    }

    private String subform_label;

    public String getPreset_filter() {
        return preset_filter;
    }

    public void setPreset_filter(String preset_filter) {
        this.preset_filter = preset_filter;
        edt.putString(Keys.PRESET_FILTER,preset_filter);
        edt.commit();
    }

    private String preset_filter;

    private int CurrentPos;

    private String formTitle;
    private long startTime;
    private long lastSubmitTime;

    private int location_granted;

    public int getLocation_granted() {
        return location_granted;
    }

    public void setLocation_granted(int location_granted) {
        this.location_granted = location_granted;
        edt.putInt(Keys.LOCATION_PERMISSION,location_granted);
        edt.commit();
    }


    public boolean isEndForm() {
        return endForm;
    }

    public void setEndForm(boolean endForm) {
        this.endForm = endForm;
        edt.putBoolean(Keys.ENDFORM,endForm);
        edt.commit();
    }

    private boolean endForm;


    public String getSubKeyWord() {
        return SubKeyWord;
    }

    /**
     * Only the field is set. Nothing is written to preferences, so a new instance starts with the
     * field empty.
     */
    public void setSubKeyWord(String subKeyWord) {
        SubKeyWord = subKeyWord;
    }

    private String SubKeyWord;

    /**
     * The type of the default literal selects the overload, so -1L reads a long and 0 reads an
     * int. That type must match the type the setter stored under the same key.
     */
    private int get(final String key,final int defValue)
    {
        return prefs.getInt(key, defValue);
    }

    private boolean get(final String key,final boolean defValue)
    {
        return prefs.getBoolean(key, defValue);
    }

    private long get(final String key,final long defValue)
    {
        return prefs.getLong(key, defValue);
    }

    private String get(final String key,final String defValue)
    {
        return prefs.getString(key, defValue);
    }

    public LastStatusSaveControl(final Context ctx)
    {
        prefs = ctx.getSharedPreferences("FENVATRO_PREFERENCE", Context.MODE_PRIVATE);
        edt = prefs.edit();
        mContext =ctx;
        // Loading in the constructor means the getters return stored values straight away.
        reload();
    }

    public void reload()
    {
        // Each read uses the same key as its setter. A key that was never stored yields the
        // default given here.
        screen=get("_SCREEN", 0);
        isCloseAccidently=get("_CLOSE_ACCIDENTLY", false);
        formID=get("_FORM_ID", -1L);
        formTitle=get("_FORM_TITLE", "");
        startTime=get("_START_TIME", 0L);
        isReview=get("_IS_REVIEW", false);
        attempt=get("_ATTEMPT",-1L);
        questionDetailPos=get("_DETAIL_POS", 0);
        lastSubmitTime= get("_LAST_SUBMIT_TIME", 0L);

        dataretrieved = get("DATA", "");
        filteredList = get(Keys.FILTEREDLIST, "");
        subform_label = get(Keys.SUBFORM_LABEL,"");
        preset_filter = get(Keys.PRESET_FILTER, "");
        location_granted = get(Keys.LOCATION_PERMISSION, 0);
        endForm = get(Keys.ENDFORM, false);
    }

    /**
     * Only the stored entry is removed. The cached field keeps its value until reload is called.
     */
    public void clearPreference(final String name)
    {
        edt.remove(name);
        edt.commit();
    }

    
    
    
    public int getScreen() {
        return screen;
    }
    public void setScreen(int screen) {
        this.screen = screen;
        edt.putInt("_SCREEN",screen);
        edt.commit();
    }
    public boolean isCloseAccidently() {
        return isCloseAccidently;
    }
    public void setCloseAccidently(boolean isCloseAccidently) {
        this.isCloseAccidently = isCloseAccidently;
        edt.putBoolean("_CLOSE_ACCIDENTLY",isCloseAccidently);
        edt.commit();
    }
    public long getFormID() {
        return formID;
    }
    public void setFormID(long formID) {
        this.formID = formID;
        edt.putLong("_FORM_ID",formID);
        edt.commit();
    }

    public long getSubformID() {
        return subformID;
    }
    public void setSubformID(long subformID) {
        this.subformID = subformID;
        // reload does not read this key back.
        edt.putLong("_SUBFORM_ID",subformID);
        edt.commit();
    }



    
    public String getFormTitle() {
        return formTitle;
    }
    public void setFormTitle(String formTitle) {
        this.formTitle = formTitle;
        edt.putString("_FORM_TITLE",formTitle);
        edt.commit();
    }
    public long getStartTime() {
        return startTime;
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        edt.putLong("_START_TIME", startTime);
        edt.commit();
    }
    public long getLastSubmitTime() {
        return lastSubmitTime;
    }
    public void setLastSubmitTime(long lastSubmitTime) {
        this.lastSubmitTime = lastSubmitTime;
        edt.putLong("_LAST_SUBMIT_TIME", lastSubmitTime);
        edt.commit();
    }
    public boolean isReview() {
        return isReview;
    }
    public void setReview(boolean isReview) {
        this.isReview = isReview;
        edt.putBoolean("_IS_REVIEW",isReview);
        edt.commit();
    }
    public long getAttempt() {
    	return attempt;
    }
    public void setAttempt(long attempt) {
        this.attempt = attempt;
        edt.putLong("_ATTEMPT",attempt);
        edt.commit();
    }
    public int getQuestionDetailPos() {
        return questionDetailPos;
    }
    public void setQuestionDetailPos(int questionDetailPos) {
        this.questionDetailPos = questionDetailPos;
        edt.putInt("_DETAIL_POS", questionDetailPos);
        edt.commit();
    }

    public String getFilteredList() {
        return filteredList;
    }

    public void setFilteredList(String filteredList) {
        this.filteredList = filteredList;
        edt.putString(Keys.FILTEREDLIST,filteredList);
        edt.commit();
    }

}
