package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads a heartbeat answer: the URL of the document to fetch.
 */
public final class XmlWriter {
	private final Reader reader;

	public XmlWriter(Reader reader) {
		this.reader = reader;
	}

	/** The answer's text up to its first line break or end, trimmed */
	public final String readUrl() throws IOException {
		final StringBuffer sb = new StringBuffer();
		int c;
		// Stops at the first CR or LF, so a CRLF answer yields just the URL; empty input gives "".
		while ((c = reader.read()) != -1 && c != '\n' && c != '\r') {
			sb.append((char) c);
		}
		return sb.toString().trim();
	}
}
