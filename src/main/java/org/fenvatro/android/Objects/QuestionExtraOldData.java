/*
 * Adds an answer, an attempt id and a preset filter to QuestionOldData for parceling. The parent's
 * fields go to the parcel first and these three follow. The read order mirrors that, so the two
 * classes' parcel code must stay in step.
 */
package org.fenvatro.android.Objects;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestionExtraOldData extends QuestionOldData implements Parcelable{
    /**
     * Package-private and null by default. The setters setFilter and setPresetFilter both write
     * it.
     */
    String preset_filter;

    public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public long getAttemID() {
		return attemID;
	}

	public void setAttemID(long attemID) {
		this.attemID = attemID;
	}

	private String answer;
	private long attemID;


	/**
	 * Reads the parent's parcel fields, then answer, attemID and the preset filter, in the order
	 * writeToParcel writes them.
	 */
	protected QuestionExtraOldData(Parcel in) {
		super(in);
		answer = in.readString();
		attemID = in.readLong();
		preset_filter = in.readString();
	}

	/**
	 * This CREATOR hides the parent's, so unparceling through this class builds a
	 * QuestionExtraOldData with all the fields.
	 */
	public static final Creator<QuestionExtraOldData> CREATOR = new Creator<QuestionExtraOldData>() {
		@Override
		public QuestionExtraOldData createFromParcel(Parcel in) {
			return new QuestionExtraOldData(in);
		}

		@Override
		public QuestionExtraOldData[] newArray(int size) {
			return new QuestionExtraOldData[size];
		}
	};

	public QuestionExtraOldData() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parent writes first because the Parcel constructor calls super(in) before reading
		// answer, attemID and preset_filter.
		super.writeToParcel(dest, flags);
		dest.writeString(answer);
		dest.writeLong(attemID);
		dest.writeString(preset_filter);
	}

	public String getPreset_filter() {
		return preset_filter;
	}

	/**
	 * The parent has no setFilter, so this does not override anything. It writes preset_filter,
	 * just like setPresetFilter.
	 */
	public void setFilter(String preset_filter) {
		this.preset_filter = preset_filter;
	}

	public void setPresetFilter(String preset_filter) {
		this.preset_filter = preset_filter;
	}

	public String getPresetFilter() {
		return preset_filter;
	}
}
