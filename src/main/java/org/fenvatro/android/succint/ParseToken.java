package org.fenvatro.android.succint;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the access token out of the reply to mobileApi/login: the text of its token element.
 */
public class ParseToken {
	public static String ParseXml(String xml) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
		NodeList tokens = document.getElementsByTagName("token");
		// Only the first token element counts, trimmed. A reply without one gives "". Text that is
		// not XML throws from parse.
		return tokens.getLength() > 0 ? tokens.item(0).getTextContent().trim() : "";
	}
}
