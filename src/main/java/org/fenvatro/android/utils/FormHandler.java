/*
 * A SAX handler that turns a form list document into Form objects. startDocument resets the text
 * buffer and the list. startElement reads a form's url, formid and lastmodifiedDate attributes,
 * and it clears the buffer at every element start. characters gathers text, and endElement uses
 * that text as the form's title before adding the form to the list. getForms holds results only
 * after a parse has run.
 */
package org.fenvatro.android.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.fenvatro.android.Objects.Form;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FormHandler extends DefaultHandler {

	/**
	 * FORM LIST
	 * 
	 */

	public static final String TAG_FORM = "form"; // each item
	public static final String TAG_URL = "url";
	public static final String TAG_FORM_ID = "formid";
	public static final String TAG_LAST_MOD = "lastmodifiedDate";
	public static final String TAG_FORM_LIST = "formlist";
	private Form curForm;

	private ArrayList<Form> forms;
	private StringBuilder builder;

	public ArrayList<Form> getForms() {
		return forms;
	}

	public void setForms(ArrayList<Form> forms) {
		this.forms = forms;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Backslashes, double quotes, tabs and carriage returns are dropped and newlines are kept;
		// for example, A, tab, "B", CR, LF becomes AB followed by a newline.
		for (int i = start; i < start + length; i++) {
			switch (ch[i]) {
			case '\\':
			case '"':
			case '\t':
				break;
			case '\n':
				builder.append("\n");
				break;
			case '\r':
				break;
			default:
				builder.append(ch[i]);
				break;
			}
		}
	}

	@Override
	public void startDocument() throws SAXException {
		Log.i("startDocument", "startDocument");
		builder = new StringBuilder();
		forms = new ArrayList<Form>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (localName.equalsIgnoreCase(FormHandler.TAG_FORM)) {
			curForm = new Form();
			String url = attributes.getValue(FormHandler.TAG_URL);
			String id = attributes.getValue(FormHandler.TAG_FORM_ID);
			String lastMod = attributes.getValue(FormHandler.TAG_LAST_MOD);

			if (url != null && url.length() > 0) {
				curForm.setUrl(url);
			}
			try {
				if (lastMod != null && lastMod.length() > 0) {
					curForm.setLastMod(Long.parseLong(lastMod));
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
			// If the id fails to parse, the whole form is discarded, because endElement ignores a
			// null curForm; a bad date only loses the date.
			try {
				if (id != null && id.length() > 0)
					curForm.setID(Long.parseLong(id));

			} catch (Exception e) {
				curForm = null;
				Crashlytics.logException(e);
			}

		}
		// The buffer is cleared at every element start, so a form that has child elements keeps
		// only the text gathered after its last child began.
		builder.delete(0, builder.length());
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (curForm != null && localName.equalsIgnoreCase(FormHandler.TAG_FORM)) {
			curForm.setTitle(builder.toString());
			forms.add(curForm);
			curForm = null;
		}

	}
}
