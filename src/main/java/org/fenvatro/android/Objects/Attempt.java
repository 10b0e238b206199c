/*
 * Holds one form attempt: its ids, owner, timestamps, upload and priority values, completion flag
 * and a few display strings. It implements Parcelable so it can travel between Android components.
 * The Parcel constructor and writeToParcel must handle the same fields in the same order, or the
 * fields will not line up when it is rebuilt.
 */
package org.fenvatro.android.Objects;

import android.os.Parcel;
import android.os.Parcelable;

public class Attempt implements Parcelable {
	/**
	 * Priority levels 0 to 2 meant for the priority field; setPriority and the constructor take
	 * any int and do not check the range.
	 */
	public static final int LOW=0;
	public static final int MEDIUM=1;
	public static final int HIGHT=2;

	/**
	 * These fields are public, so callers can change them directly as well as through the getters
	 * and setters.
	 */
	public long ID,record_id,formID;
	public String userID,subrecord;
	private long time;
	private String upload;
	private int priority;
	private boolean isCompleted;
	private long lastrecordtime;
	private long startRecordTime;
	private long lastSubmitTime;
	/**
	 * These four fields are package-private. Within this class, selected and answersPreview are
	 * only read and written by the parcel code.
	 */
	boolean selected;
	String answersPreview, isCompleted_,gpsStamp;
	private String isExported;
	/**
	 * Fields that are not parameters, such as subrecord, gpsStamp and isExported, stay null, and
	 * selected stays false.
	 */
	public Attempt(long ID, long formID, String userID, long time, String upload,int priority, boolean isCompleted,long record_id,long lastrecordtime,long startRecordTime, long lastSubmitTime) {
		super();
		this.ID = ID;
		this.formID = formID;
		this.userID = userID;
		this.time = time;
		this.upload = upload;
		this.priority = priority;
		this.isCompleted = isCompleted;
		this.record_id=record_id;
		this.lastrecordtime=lastrecordtime;
		this.startRecordTime=startRecordTime;
		this.lastSubmitTime=lastSubmitTime;
	}
	/**
	 * Leaves every long at 0, every String at null and both booleans false.
	 */
	public Attempt() {
		super();	}

	public String getSubrecord() {
		return subrecord;
	}

	public void setSubrecord(String subrecord) {
		this.subrecord = subrecord;
	}

	public long getRecord_id() {
		return record_id;
	}
	public void setRecord_id(long record_id) {
		this.record_id = record_id;
	}
	public long getID() {
		return ID;
	}
	
	public void setID(long iD) {
		ID = iD;
	}
	
	public long getFormID() {
		return formID;
	}
	
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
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
	
	
	public String getUpload() {
		return upload;
	}
	public void setUpload(String upload) {
		this.upload = upload;
	}
	
	public boolean isCompleted() {
		return isCompleted;
	}
	public void setCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}
	
	public String getIsCompleted_() {
		// The result depends only on isCompleted. For example, setCompleted(true) gives
		// "fenvatro_yes" even if setIsCompleted_ stored something else. The isCompleted_ field
		// only shows up in the parcel.
		return (isCompleted?"fenvatro_yes":"fenvatro_no");
	}
	/**
	 * Sets the field that is written to the parcel; getIsCompleted_ does not return this value.
	 */
	public void setIsCompleted_(String isCompleted_) {
		this.isCompleted_ = isCompleted_;
	}
	

	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public long getStartRecordTime() {
		return startRecordTime;
	}
	public void setStartRecordTime(long startRecordTime) {
		this.startRecordTime = startRecordTime;
	}
	public long getLastrecordtime() {
		return lastrecordtime;
	}
	public void setLastrecordtime(long lastrecordtime) {
		this.lastrecordtime = lastrecordtime;
	}
	public String getIsExported() {
		return isExported;
	}
	public void setIsExported(String isExported) {
		this.isExported = isExported;
	}
	public long getLastSubmitTime() {
		return lastSubmitTime;
	}
	public void setLastSubmitTime(long lastSubmitTime) {
		this.lastSubmitTime = lastSubmitTime;
	}
	public String getGpsStamp() {
		return gpsStamp;
	}
	public void setGpsStamp(String gpsStamp) {
		this.gpsStamp = gpsStamp;
	}


	//Parcelable
	protected Attempt(Parcel in) {
		// Reads in exactly the order writeToParcel writes. Swapping two reads of the same type,
		// such as formID and record_id, would silently exchange their values instead of failing.
		ID = in.readLong();
		formID = in.readLong();
		record_id = in.readLong();
		userID = in.readString();
		subrecord = in.readString();
		gpsStamp = in.readString();
		time = in.readLong();
		upload = in.readString();
		priority = in.readInt();
		// A boolean is stored as one byte; any nonzero byte reads back as true.
		isCompleted = in.readByte() != 0;
		lastrecordtime = in.readLong();
		startRecordTime = in.readLong();
		lastSubmitTime = in.readLong();
		isCompleted_ = in.readString();
		answersPreview = in.readString();
		isExported = in.readString();
		selected = in.readByte() != 0;
	}

	/**
	 * Android builds Attempt objects and arrays from a Parcel through this static field named
	 * CREATOR.
	 */
	public static final Creator<Attempt> CREATOR = new Creator<Attempt>() {
		@Override
		public Attempt createFromParcel(Parcel in) {
			return new Attempt(in);
		}

		@Override
		public Attempt[] newArray(int size) {
			return new Attempt[size];
		}
	};

	@Override
	public int describeContents() {
		// Zero means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(ID);
		dest.writeLong(formID);
		dest.writeLong(record_id);
		dest.writeString(userID);
		dest.writeString(subrecord);
		dest.writeString(gpsStamp);
		dest.writeLong(time);
		dest.writeString(upload);
		dest.writeInt(priority);
		// Writes true as 1 and false as 0, matching the nonzero check on read.
		dest.writeByte((byte) (isCompleted ? 1 : 0));
		dest.writeLong(lastrecordtime);
		dest.writeLong(startRecordTime);
		dest.writeLong(lastSubmitTime);
		dest.writeString(isCompleted_);
		dest.writeString(answersPreview);
		dest.writeString(isExported);
		dest.writeByte((byte) (selected ? 1 : 0));
	}

}
