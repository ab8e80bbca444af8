/*
 * STAND-IN for the phone's application manager and network, which can't be had here. It reads
 * a plain text file, again on every query, so a person can edit it while the launcher runs:
 *
 *   mcc=222                     the network's MCC
 *   mnc=10                      the network's MNC
 *   network=3                   2 = GSM, 3 = UMTS
 *   midlet=Vendor,Name,1.0.0    an installed MIDlet (vendor, name, version), one line each
 *
 * The file is the system property "launcher.phone", or phone.txt in the working folder.
 * Launching an application only prints which one would start.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class PhoneStandIn extends DeviceInfo {
	private final Properties settings = new Properties();
	/** String[] { vendor, name, version } per installed MIDlet */
	private final Vector midlets = new Vector();

	private synchronized void read() {
		settings.clear();
		midlets.removeAllElements();
		try (BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("launcher.phone", "phone.txt")))) {
			for (String line; (line = reader.readLine()) != null;) {
				final int eq = line.indexOf('=');
				if (line.trim().startsWith("#") || eq < 0) {
					continue;
				}
				final String key = line.substring(0, eq).trim();
				final String value = line.substring(eq + 1).trim();
				if (key.equals("midlet")) {
					final String[] parts = (value + ",,").split(",", -1);
					midlets.addElement(new String[] { parts[0].trim(), parts[1].trim(), parts[2].trim() });
				} else {
					settings.setProperty(key, value);
				}
			}
		} catch (IOException ex) {
			System.out.println("Phone stand-in: " + ex);
		}
	}

	private synchronized String[] find(String vendor, String name) {
		read();
		for (Enumeration e = midlets.elements(); e.hasMoreElements();) {
			final String[] midlet = (String[]) e.nextElement();
			if (midlet[0].equals(vendor) && midlet[1].equals(name)) {
				return midlet;
			}
		}
		return null;
	}

	private synchronized int number(String key) {
		read();
		return Integer.parseInt(settings.getProperty(key, "0"));
	}

	public boolean isInstalled(String vendor, String name) {
		return find(vendor, name) != null;
	}

	public String getInstalledVersion(ImageKey key) {
		final String[] midlet = find(key.vendor, key.name);
		return midlet == null || midlet[2].length() == 0 ? null : midlet[2];
	}

	public void launchApp(String vendor, String name) {
		System.out.println("Phone stand-in: launching " + vendor + " / " + name);
	}

	public int getMcc() {
		return number("mcc");
	}

	public int getMnc() {
		return number("mnc");
	}

	public int getNetworkType() {
		return number("network");
	}

	public void showInfo(Display display) {
		final StringBuffer sb = new StringBuffer();
		sb.append("MCC " + getMcc() + ", MNC " + getMnc() + ", network "
				+ (getNetworkType() == UMTS ? "UMTS" : getNetworkType() == GSM ? "GSM" : "none") + "\n");
		synchronized (this) {
			for (Enumeration e = midlets.elements(); e.hasMoreElements();) {
				final String[] midlet = (String[]) e.nextElement();
				sb.append(midlet[0] + " " + midlet[1] + " " + midlet[2] + "\n");
			}
		}
		final Alert alert = new Alert("Device info", sb.toString(), null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}
}
