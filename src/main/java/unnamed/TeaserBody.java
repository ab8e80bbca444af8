package unnamed;

/**
 * What a teaser shows above the list, where it leads and the shortcut it brings.
 */
public final class TeaserBody extends MediaItem {
	public String url;

	/** 0 = open the URL and add the shortcut, 1 = open the URL only */
	public int action;

	/** 1 = the shortcut joins the list once its app is installed */
	public int flags;

	/** The shortcut this teaser brings (may be null) */
	public Shortcut pendingTarget;

	public final String toXml() {
		final StringBuffer sb = new StringBuffer();

		// action, flags and position are always written, even when 0.
		sb.append("<teaserbody url=\"" + XmlParsers.escape(url) + "\" action=\"" + action + "\" flags=\"" + flags
				+ "\" position=\"" + position + "\"> \n");
		appendMediaXml(sb);
		if (pendingTarget != null) {
			sb.append(pendingTarget.toXml());
		}
		sb.append("</teaserbody> \n");

		return sb.toString();
	}
}
