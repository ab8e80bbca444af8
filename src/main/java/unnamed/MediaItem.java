package unnamed;

/**
 * An item with a coloured title, a body text and a roaming notification.
 */
public class MediaItem extends Item {
	/** Title colour (0xRRGGBB), -1 if unset */
	public int textColor = -1;

	/** 1 = left aligned, 0 = right aligned */
	public int textAlign = 1;

	public String bodyText;

	/** Body colour (0xRRGGBB), -1 if unset */
	public int bodyColor = -1;

	/** Text shown while roaming (may be null) */
	public String roamingText;
	public boolean roamingDisabled;

	public int position;

	/** Writes the image, title and body elements, each only when it is set */
	final void appendMediaXml(StringBuffer sb) {
		// An item without an imageUrl writes no img element, and so no srcdwl either.
		if (imageUrl != null) {
			sb.append("<img src=\"" + XmlParsers.escape(imageUrl) + "\"");
			if (altImageUrl != null)
				sb.append(" srcdwl=\"" + XmlParsers.escape(altImageUrl) + "\"");
			sb.append("/> \n");
		}

		if (text != null) {
			sb.append("<title text=\"" + XmlParsers.escape(text) + "\"");
			if (textColor != -1)
				sb.append(" color=\"" + Integer.toHexString(textColor) + "\"");
			sb.append("/> \n");
		}

		if (bodyText != null) {
			sb.append("<body text=\"" + XmlParsers.escape(bodyText) + "\"");
			if (bodyColor != -1)
				sb.append(" color=\"" + Integer.toHexString(bodyColor) + "\"");
			sb.append("/> \n");
		}
	}
}
