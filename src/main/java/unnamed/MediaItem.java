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
}
