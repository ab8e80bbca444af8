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
}
