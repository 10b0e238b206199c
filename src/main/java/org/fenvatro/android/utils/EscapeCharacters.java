package org.fenvatro.android.utils;

/**
 * Escapes text put into the record XML, so that answers holding markup characters stay text.
 */
public class EscapeCharacters {
	public static String escape(String text) {
		// null gives empty text rather than "null".
		if (text == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			// Each character is escaped once. Text that is already escaped, such as &amp;, becomes
			// &amp;amp;.
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
