/*
 * Shared XML helpers: a SAX parser from the platform factory, and the escaping the toXml writers
 * apply to attribute values.
 */
package unnamed;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public final class XmlParsers {
	private XmlParsers() {
	}

	/** JSR-172's SAX parser */
	public static SAXParser create() throws ParserConfigurationException, SAXException {
		return SAXParserFactory.newInstance().newSAXParser();
	}

	/** The text with &, <, > and " written as entities, for an attribute or an element's text */
	public static String escape(String text) {
		// Null passes through, so a writer concatenating the result writes the text "null" into
		// the attribute.
		if (text == null) {
			return null;
		}
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			final char c = text.charAt(i);
			switch (c) {
				// For example "a<b & c" becomes "a&lt;b &amp; c"; apostrophes stay as they are, so
				// values belong in double-quoted attributes.
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
