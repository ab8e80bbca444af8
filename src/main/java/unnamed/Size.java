package unnamed;

/**
 * Plain holder of a network's MCC and MNC.
 */
public final class Size {
	public int mcc;
	public int mnc;
}
