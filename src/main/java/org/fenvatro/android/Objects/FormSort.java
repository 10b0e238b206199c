/*
 * Orders Form objects in one of three ways, picked by sortType from the constructor or
 * setSortType: by title, by recently-used count with the largest first, or by unsent count with
 * the largest first.
 */
package org.fenvatro.android.Objects;

import java.util.Comparator;

public class FormSort  implements Comparator<Form>{
	public static final int TYPE_ALPHABETIC=1;
	public static final int TYPE_RECENTLY_USED=2;
	public static final int TYPE_UNSENT=3;
	private int sortType=TYPE_ALPHABETIC;

	public FormSort(int type) {
		this.sortType=type;
	}
	@Override 
	public int compare(Form lhs, Form rhs) {
		int result=-1;
		switch (sortType) {
		// Any other type, including TYPE_ALPHABETIC, sorts by title ignoring case.
		default:
			result= lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
			break;
		case TYPE_RECENTLY_USED:
			// For example, recentlyUsed 5 against 3 gives -1, so the larger count sorts first.
			// Equal counts give 0.
			result= (lhs.getRecentlyUsed()>rhs.getRecentlyUsed()? -1 : (lhs.getRecentlyUsed()<rhs.getRecentlyUsed() ? 1 : 0));
			break;
		case TYPE_UNSENT:
			// Uses the same descending rule as the recently-used case, applied to getUnsent.
			result= (lhs.getUnsent()>rhs.getUnsent()? -1 : (lhs.getUnsent()<rhs.getUnsent() ? 1 : 0));
			break;
		}
		return result;
	}
	public int getSortType() {
		return sortType;
	}
	public void setSortType(int sortType) {
		this.sortType = sortType;
	}

}
