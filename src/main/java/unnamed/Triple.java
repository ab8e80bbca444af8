package unnamed;

/**
 * An upgrade: the application (vendor, name, variant) and the URL of its new version.
 */
public final class Triple {
	/**
	 * Written and read as the MIDlet-Vendor, MIDlet-Name and MIDlet-X attributes.
	 */
	public String vendor;
	public String name;
	public String variant;
	public String updateUrl;
}
