/*
 * Boxes each byte of the array into a new list in order; a null array throws.
 */
package org.fenvatro.android.utils;

import java.util.ArrayList;
import java.util.List;

public class Convert {
	public static List<Byte> toList(byte[] data) {
		List<Byte> list = new ArrayList<Byte>(data.length);
		for (byte b : data) {
			list.add(b);
		}
		return list;
	}
}
