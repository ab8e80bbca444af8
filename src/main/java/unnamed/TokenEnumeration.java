/*
 * String tokenizer that also serves as an Enumeration. It splits the source on any character in
 * the delimiter set and skips empty runs between delimiters.
 */
package unnamed;

import java.util.Enumeration;

public final class TokenEnumeration implements Enumeration {
	private int position;
	private final String source;
	private final int length;
	private String delimiters;
	private final boolean returnDelims;

	public TokenEnumeration(String source, String delimiters) {
		this(source, delimiters, false);
	}

	private TokenEnumeration(String source, String delimiters,
			boolean returnDelims) {
		// A null source throws NullPointerException here.
		this.length = source.length();
		this.source = source;
		this.delimiters = delimiters;
		this.returnDelims = returnDelims;
		this.position = 0;
	}

	/** Skips leading delimiters unless they are returned as tokens */
	public final boolean hasMoreTokens() {
		// This check has a side effect: it moves position past the delimiters.
		if (!returnDelims) {
			while (position < length
					&& delimiters.indexOf(source.charAt(position)) >= 0) {
				position++;
			}
		}
		if (position < length) {
			return true;
		}
		return false;
	}

	public final String nextToken() throws RuntimeException {

		// nextToken skips leading delimiters by itself, so it works without calling hasMoreTokens
		// first. For example, ",a,,b" with "," yields "a" and then "b".
		if (position < length
				&& delimiters.indexOf(source.charAt(position)) >= 0) {
			if (returnDelims) {
				// This branch can only run with returnDelims set, but the public constructor
				// always passes false.
				return source.substring(position, ++position);
			}
			while (++position < length
					&& delimiters.indexOf(source.charAt(position)) >= 0);
		}

		if (position < length) {
			final int start = position;
			while (++position < length
					&& delimiters.indexOf(source.charAt(position)) < 0);
			return source.substring(start, position);
		}
		// Thrown when no token is left, such as after "b" in the example above.
		throw new RuntimeException();

	}

	public final boolean hasMoreElements() {
		return hasMoreTokens();
	}

	public final Object nextElement() throws RuntimeException {
		return nextToken();
	}

}
