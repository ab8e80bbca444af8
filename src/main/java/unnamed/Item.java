package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Something the launcher shows with an image: its main image and its alternate (focused) image,
 * each loaded from a URL, and a text.
 */
public class Item {
	/** Image location: an http:// URL (downloaded and cached) or a resource path in the jar */
	public String imageUrl;
	/**
	 * Only the URL goes into the stored XML; the image is loaded again from it.
	 */
	public Image image;

	/** Alternate image, drawn while the item has the focus */
	public String altImageUrl;
	public Image altImage;

	public String text;

	/** Non-zero while the item is highlighted */
	public int highlight;

	/** Set when a selection opens the item straight away, without showing its text first */
	public boolean noInfo;
}
