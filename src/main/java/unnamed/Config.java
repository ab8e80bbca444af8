package unnamed;

import java.util.Vector;

/**
 * The launcher's settings, as the server sends them.
 */
public final class Config {
	public String appId;

	/** Heartbeat base URL */
	public String baseUrl;

	/** Heartbeat interval in seconds */
	public int interval;

	/** The interval in force before this config came, kept for one heartbeat (0 = none) */
	public int previousInterval;

	/**
	 * Number of retries for a failed request; 0 when the config element has no retries attribute.
	 */
	public int maxRetries;

	/** Delay between retries in seconds */
	public int retryDelay;

	/**
	 * The home network codes; away from this pair the heartbeat follows the roaming rules below.
	 */
	public int homeMcc;
	public int homeMnc;

	/** Switch-off URL, called once */
	public String pendingUrl;

	/** Set: the service is switched off */
	public Boolean switchedOff;

	/** Roaming heartbeat allowed on UMTS / GSM */
	public Boolean umtsHeartbeat;
	/**
	 * Null means the attribute was absent, and toXml then leaves it out.
	 */
	public Boolean gsmHeartbeat;

	/** MCC/MNC pairs where a roaming heartbeat is allowed */
	public Vector sizes = new Vector();

	public final void setPreviousInterval(int previousInterval) {
		this.previousInterval = previousInterval;
	}

	/**
	 * The attribute names must match what ConfigHandler reads, or a stored config loses that field
	 * on the next load.
	 */
	public final String toXml() {
		final StringBuffer sb = new StringBuffer();

		sb.append("<config appid=\"" + XmlParsers.escape(appId) + "\" url=\"" + XmlParsers.escape(baseUrl) + "\" interval=\"" + interval
				+ "\" retries=\"" + maxRetries + "\" retrydelay=\"" + retryDelay + "\" homemcc=\""
				+ homeMcc + "\" homemnc=\"" + homeMnc + "\" ");
		// Zero is not written; a reload gets 0 back from the parse fallback.
		if (previousInterval != 0)
			sb.append("LOCAL_previous_interval=\"" + previousInterval + "\" ");
		if (pendingUrl != null)
			sb.append("switchoffurl=\"" + XmlParsers.escape(pendingUrl) + "\" ");
		if (switchedOff != null)
			sb.append("switchoff=\"" + switchedOff + "\" ");
		if (umtsHeartbeat != null)
			sb.append("umts=\"" + umtsHeartbeat + "\" ");
		if (gsmHeartbeat != null)
			sb.append("gsm=\"" + gsmHeartbeat + "\" ");
		sb.append("> \n");

		// Each pair becomes a roaming element, which ConfigHandler reads back into sizes.
		for (int i = 0; i < sizes.size(); ++i) {
			final Size size = (Size) sizes.elementAt(i);
			sb.append("<roaming mcc=\"" + size.mcc + "\" mnc=\"" + size.mnc + "\"/> \n");
		}
		sb.append("</config> \n");

		return sb.toString();
	}
}
