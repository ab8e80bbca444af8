package unnamed;

/**
 * Plain holder of a width and height.
 */
public final class Size {
	public int width;
	public int height;
}
