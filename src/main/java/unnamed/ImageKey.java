/*
 * Key for one image, identified by vendor, name and variant.
 */
package unnamed;

public final class ImageKey extends BaseKey {
	public String vendor;
	public String name;
	public String variant;

	/**
	 * Also equal to a Triple holding the same three values
	 */
	public final boolean equals(Object object) {
		// Also matches a Triple with the same three values. Both objects need non-null fields,
		// because a null field throws NullPointerException.
		if (object instanceof ImageKey) {
			final ImageKey other = (ImageKey) object;

			if (other.vendor.equals(vendor) && other.name.equals(name)
					&& other.variant.equals(variant)) {
				return true;
			}

			return false;
		} else if (object instanceof Triple) {
			final Triple other = (Triple) object;

			if (other.vendor.equals(vendor) && other.name.equals(name)
					&& other.variant.equals(variant)) {
				return true;
			}

			return false;
		} else {
			// Any other type is compared by BaseKey.
			return super.equals(object);
		}
	}
}
