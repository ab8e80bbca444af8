package unnamed;

/**
 * The application a shortcut starts, and what the launcher knows of it on this phone.
 */
public class BaseKey {
	/** The URL that installs the application when it is missing */
	public String installUrl;

	/**
	 * Both flags are false on a new key until the phone has been asked.
	 */
	public boolean installed;
	public boolean previouslyInstalled;

	/** Installed version, as the phone reports it */
	public String version;

	/** Set by an upgrade: opened once, instead of starting the application */
	public String updateUrl;
}
