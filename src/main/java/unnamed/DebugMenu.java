package unnamed;

import javax.microedition.lcdui.List;

/**
 * Hidden menu: each entry fetches and merges a document from the launcher's server.
 */
public final class DebugMenu extends List {
	/**
	 * Same order as menuUrls: the selected index picks the URL.
	 */
	private static final String[] entries = { "Shortcuts", "Teaser", "Config" };

	/** One document URL per entry */
	public static final String[] menuUrls = {
			"http://localhost:8787/docs/shortcuts.xml",
			"http://localhost:8787/docs/teaser.xml",
			"http://localhost:8787/docs/config.xml" };

	public DebugMenu() {
		// IMPLICIT: a selection fires SELECT_COMMAND at once.
		super("Debug", List.IMPLICIT, entries, null);
	}
}
