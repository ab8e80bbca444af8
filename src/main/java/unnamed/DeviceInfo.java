package unnamed;

import javax.microedition.lcdui.Display;

/**
 * What the launcher asks the phone: its installed applications, its network, and starting an
 * application.
 */
public abstract class DeviceInfo {
	/** Network types of getNetworkType */
	public static final int GSM = 2;
	/**
	 * The value of getNetworkType is compared against these two constants.
	 */
	public static final int UMTS = 3;

	public abstract boolean isInstalled(String vendor, String name);

	/**
	 * Only vendor and name identify the application; the variant is not passed on.
	 */
	public final boolean isInstalled(ImageKey key) {
		return isInstalled(key.vendor, key.name);
	}

	/** The installed version of the application, null when it is not installed */
	public abstract String getInstalledVersion(ImageKey key);

	public abstract void launchApp(String vendor, String name);

	public abstract int getMcc();

	public abstract int getMnc();

	/** GSM or UMTS */
	public abstract int getNetworkType();

	/** Shows on a screen what is known of the device */
	public abstract void showInfo(Display display);
}
