/*
 * Carries one form's fields between the database and the form list, with plain getters and setters
 * that check nothing. toString gives the title, so a list adapter that shows items by toString
 * shows form titles.
 */
package org.fenvatro.android.Objects;

/**
 * One row of fenvatro_forms: a survey form of one user. Yes/no flags hold "fenvatro_yes" or
 * "fenvatro_no"; unsent is the count of the user's completed records not yet uploaded.
 */
public class Form {
	private long ID;
	private String userID;
	private String title;
	private String url;
	private long lastMod;
	/**
	 * Both flags start as "fenvatro_no", so a new Form is neither a favourite nor downloaded until
	 * a setter says so.
	 */
	private String fav = "fenvatro_no";
	private String downloaded = "fenvatro_no";
	private String geoTag;
	private long recentlyUsed;
	private long unsent;

	public long getID() {
		return ID;
	}
	public void setID(long iD) {
		ID = iD;
	}
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public long getLastMod() {
		return lastMod;
	}
	public void setLastMod(long lastMod) {
		this.lastMod = lastMod;
	}
	public String getFav() {
		return fav;
	}
	public void setFav(String fav) {
		this.fav = fav;
	}
	public String getDownloaded() {
		return downloaded;
	}
	public void setDownloaded(String downloaded) {
		this.downloaded = downloaded;
	}
	public String getGeoTag() {
		return geoTag;
	}
	public void setGeoTag(String geoTag) {
		this.geoTag = geoTag;
	}
	public long getRecentlyUsed() {
		return recentlyUsed;
	}
	public void setRecentlyUsed(long recentlyUsed) {
		this.recentlyUsed = recentlyUsed;
	}
	public long getUnsent() {
		return unsent;
	}
	public void setUnsent(long unsent) {
		this.unsent = unsent;
	}

	/**
	 * Returns null when no title has been set.
	 */
	@Override
	public String toString() {
		return title;
	}
}
