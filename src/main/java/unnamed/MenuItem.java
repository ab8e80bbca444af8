package unnamed;

/**
 * A menu entry leading to a URL.
 */
public final class MenuItem {
	/**
	 * The only data an entry carries.
	 */
	public String url;
}
