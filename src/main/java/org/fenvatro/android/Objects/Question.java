/*
 * Describes one form question: a type string matching a TYPE_ constant, plus label, hint,
 * constraint, relevance and calculate expressions, options, value, keyword and filter. It also
 * links the question to its form, parent, subform and sublist. It is Serializable with a fixed
 * serialVersionUID. The serialized form stays readable only while the fields stay compatible.
 */
package org.fenvatro.android.Objects;

import java.io.Serializable;

public class Question  implements Serializable {
	/**
	 * Unlike the TYPE_ strings below, this constant is final and cannot be reassigned.
	 */
	public  static final String QUESTION_OPTIONS_CONCAT="#!&#";
    /**
     * Fixed at 1, so a change to the fields will not change the version check by itself.
     */
    private static final long serialVersionUID = 1L;
    /**
     * These type strings are public static but not final, so code could reassign them. A
     * comparison against them uses whatever value they hold at that moment.
     */
    public  static String TYPE_INTEGER="integer";
    public  static String TYPE_DECIMAL="decimal";
    public  static String TYPE_DROPDOWN="dropdown";
    public  static String TYPE_RADIO="radio";
    public  static String TYPE_DATE="date";
    public  static String TYPE_GPS="jr:geopoint";
    public  static String TYPE_CHECKBOX="checkbox";
    public  static String TYPE_INFORMATION="information";
    public  static String TYPE_STRING="string";
    public  static String TYPE_SUBFORM="subform";
    public  static String TYPE_SUBLIST="subformlist";
    public  static String TYPE_IMAGE="image";



    public boolean isCascading() {
        return cascading;
    }

    public void setCascading(boolean cascading) {
        this.cascading = cascading;
    }

    /**
     * Defaults to false until setCascading is called.
     */
    private boolean cascading;
    /**
     * These six fields start as empty strings, so their getters return "" rather than null until a
     * setter stores null. The String fields on the next line start as null.
     */
    private String option ="",value="",relevent="",calculate="",keyword="",filter="";
    private String ID,type,label,hint,constraint,constraint_msg,nodeset,preload,preloadParam;
    private long formID;
    private long parentId;
    /**
     * Stored as a primitive long, so getSubform_id boxes it, and setSubform_id(null) throws a
     * NullPointerException when unboxing.
     */
    private long subform_id;
    /**
     * Held as a Long object, so it is null until set, and getSublist_id can return null.
     */
    private Long sublist_id;


    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }



    public String getCalculate() {
        return calculate;
    }

    public void setCalculate(String calculate) {
        this.calculate = calculate;
    }

    /**
     * Level defaults to 0 and required to false until set.
     */
    private int level;
    private boolean required;
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
    private String userID;
    public long getFormID() {
        return formID;
    }
    public void setFormID(long formID) {
        this.formID = formID;
    }
    public String getUserID() {
        return userID;
    }
    public void setUserID(String userID) {
        this.userID = userID;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public String getHint() {
        return hint;
    }
    public void setHint(String hint) {
        this.hint = hint;
    }
    public String getOption() {
        return option;
    }
    public void setOption(String option) {
        this.option = option;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public String getID() {
        return ID;
    }
    public void setID(String iD) {
        ID = iD;
    }
    public String getConstraint() {
        return constraint;
    }
    public void setConstraint(String constraint) {
        this.constraint = constraint;
    }
    public String getConstraint_msg() {
        return constraint_msg;
    }
    public void setConstraint_msg(String constraint_msg) {
        this.constraint_msg = constraint_msg;
    }
    public String getNodeset() {
        return nodeset;
    }
    public void setNodeset(String nodeset) {
        this.nodeset = nodeset;
    }
    public String getPreload() {
        return preload;
    }
    public void setPreload(String preload) {
        this.preload = preload;
    }
    public String getPreloadParam() {
        return preloadParam;
    }
    public void setPreloadParam(String preloadParam) {
        this.preloadParam = preloadParam;
    }
    public String getRelevent() {
        return relevent;
    }
    public void setRelevent(String relevent) {
        this.relevent = relevent;
    }
    public Long getSubform_id() {
        return subform_id;
    }
    public void setSubform_id(Long subform_id) {
        this.subform_id = subform_id;
    }
    public Long getSublist_id() {
        return sublist_id;
    }
    public void setSublist_id(Long sublist_id) {
        this.sublist_id = sublist_id;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }
}
