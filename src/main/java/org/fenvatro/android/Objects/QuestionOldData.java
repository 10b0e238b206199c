/*
 * Holds one form question that can be parceled. It keeps the question's ids, type, label, hint,
 * constraint, expressions, option and value. The Parcel constructor reads the fields in exactly
 * the order writeToParcel writes them: ID, formID, subformID, userID, required, level, type,
 * keyword, label, hint, constraint, constraint_msg, nodeset, preload, preloadParam, option, value,
 * relevent, calculate. A subclass appends its own fields after these.
 */
package org.fenvatro.android.Objects;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestionOldData implements Parcelable{
	/**
	 * Not public, so it is reached only through getUserID and setUserID.
	 */
	private String userID;
	/**
	 * These type strings are public static but not final, so code could reassign them.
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

    public long getSubformID() {
        return subformID;
    }

    public void setSubformID(long subformID) {
        this.subformID = subformID;
    }

    /**
     * Parceled right after formID. Its default is 0 when built with the no-arg constructor.
     */
    private long subformID;

	/**
	 * These start as empty strings in the no-arg constructor. The Parcel constructor replaces them
	 * with whatever was written, which is null if a setter had stored null.
	 */
	private String option="",value="",relevent="",calculate="";
    private String ID,type,label,hint,constraint,constraint_msg,nodeset,preload,preloadParam,keyword;
    private long formID;
	private int level;
	private boolean required;
	
	/**
	 * Each read must match the type and position of its write. Reading a long where a String was
	 * written would throw off every field after it.
	 */
	protected QuestionOldData(Parcel in) {
		ID = in.readString();
		formID = in.readLong();
        subformID = in.readLong();

        userID = in.readString();
		// Any nonzero byte reads back as true.
		required = in.readByte() != 0;
		level = in.readInt();
		type = in.readString();
		keyword = in.readString();
		label = in.readString();
		hint = in.readString();
		constraint = in.readString();
		constraint_msg = in.readString();
		nodeset = in.readString();
		preload = in.readString();
		preloadParam = in.readString();
		option = in.readString();
		value = in.readString();
		relevent = in.readString();
		calculate = in.readString();
	}

	/**
	 * Android looks up this static field named CREATOR to rebuild QuestionOldData objects and
	 * arrays from a Parcel.
	 */
	public static final Creator<QuestionOldData> CREATOR = new Creator<QuestionOldData>() {
		@Override
		public QuestionOldData createFromParcel(Parcel in) {
			return new QuestionOldData(in);
		}

		@Override
		public QuestionOldData[] newArray(int size) {
			return new QuestionOldData[size];
		}
	};

	public String getCalculate() {
		return calculate;
	}


	public void setCalculate(String calculate) {
		this.calculate = calculate;
	}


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

	/**
	 * Leaves subformID, formID and level at 0, required false and the unlisted String fields null.
	 */
	public QuestionOldData(){}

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

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel layout. Adding a field means adding it at the same position
		// here and in the Parcel constructor.
		dest.writeString(ID);
		dest.writeLong(formID);
        dest.writeLong(subformID);
        dest.writeString(userID);
		// Writes true as 1 and false as 0.
		dest.writeByte((byte) (required ? 1 : 0));
		dest.writeInt(level);
		dest.writeString(type);
		dest.writeString(keyword);
		dest.writeString(label);
		dest.writeString(hint);
		dest.writeString(constraint);
		dest.writeString(constraint_msg);
		dest.writeString(nodeset);
		dest.writeString(preload);
		dest.writeString(preloadParam);
		dest.writeString(option);
		dest.writeString(value);
		dest.writeString(relevent);
		dest.writeString(calculate);
	}
}
