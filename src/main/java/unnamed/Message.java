package unnamed;

import java.util.Vector;

/**
 * The launcher's data: config, shortcut list, deletable stack, upgrades and teaser. What the
 * server sends is a Message too, merged into the live one.
 */
public final class Message {
	public Config config;
	/**
	 * Null when no teaser is waiting.
	 */
	public Teaser pendingTeaser;

	/** The shortcut list, in screen order */
	public Vector shortcuts = new Vector();

	/** Shortcuts parked while their app is missing, restored when it is back */
	public Vector deletables = new Vector();

	/** Vector of Triple */
	public Vector upgrades = new Vector();

	/** When set, the URL of a document to fetch instead of merging this one */
	public String alertText;

	/** Last part of the heartbeat URL */
	public String path = "heartbeat";

	public final int shortcutCount() {
		return shortcuts.size();
	}

	public final Shortcut getShortcut(int index) {
		return (Shortcut) shortcuts.elementAt(index);
	}

	public final int deletableCount() {
		return deletables.size();
	}

	public final Shortcut deletable(int index) {
		return (Shortcut) deletables.elementAt(index);
	}

	public final int indexOfShortcut(Shortcut shortcut) {
		return shortcuts.indexOf(shortcut);
	}

	public final int indexOfDeletable(Shortcut shortcut) {
		return deletables.indexOf(shortcut);
	}

	/**
	 * Puts the shortcut at the index: it takes the place of an equal shortcut found there, or is
	 * inserted (at the end past the list). An equal deletable leaves the deletable stack.
	 */
	public final void insertShortcut(Shortcut shortcut, int index) {
		// Removed by equals, so Shortcut.equals decides which deletable leaves the stack.
		deletables.removeElement(shortcut);
		// An equal shortcut at that exact index is replaced, and the list length stays the same.
		if (index < shortcuts.size() && shortcut.equals(shortcuts.elementAt(index))) {
			shortcuts.setElementAt(shortcut, index);
		} else {
			// Past the end it appends, e.g. index 7 on a list of 4 inserts at 4.
			shortcuts.insertElementAt(shortcut, Math.min(index, shortcuts.size()));
		}
	}

	public final void addShortcut(Shortcut shortcut) {
		shortcuts.addElement(shortcut);
	}

	public final void moveToDeletable(Shortcut shortcut) {
		// Adds to the end of the stack; the shortcut is not removed from shortcuts here.
		deletables.addElement(shortcut);
	}

	public final void removeShortcutAt(int index) {
		shortcuts.removeElementAt(index);
	}

	public final void removeDeletableAt(int index) {
		deletables.removeElementAt(index);
	}

	/** The user's delete, from delete mode */
	public final void deleteShortcut(int index) {
		shortcuts.removeElementAt(index);
	}

	public final void clearShortcuts() {
		shortcuts.removeAllElements();
	}

	public final void setShortcuts(Vector shortcuts) {
		// Keeps the given Vector itself, so later changes to it show in the list.
		this.shortcuts = shortcuts;
	}

	public final int upgradeCount() {
		return upgrades.size();
	}

	public final Triple getUpgrade(int index) {
		return (Triple) upgrades.elementAt(index);
	}

	/** The whole message in the launcher's XML vocabulary (stored, and the heartbeat's body) */
	public final String toXmlString() {
		final StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\"?> \n<message> \n");
		if (config != null) {
			sb.append(config.toXml());
		}
		sb.append("<shortcuts> \n");
		for (int i = 0; i < shortcutCount(); ++i) {
			sb.append(getShortcut(i).toXml());
		}
		// The wrappers are written even when empty; ConfigHandler tells parked shortcuts from
		// listed ones only by the deletables element.
		sb.append("</shortcuts> \n<deletables> \n");
		for (int i = 0; i < deletableCount(); ++i) {
			sb.append(deletable(i).toXml());
		}
		sb.append("</deletables> \n<upgrades> \n");
		for (int i = 0; i < upgradeCount(); ++i) {
			final Triple upgrade = getUpgrade(i);
			sb.append("<upgrade MIDlet-Vendor=\"" + XmlParsers.escape(upgrade.vendor) + "\" MIDlet-Name=\"" + XmlParsers.escape(upgrade.name)
					+ "\" MIDlet-X=\"" + XmlParsers.escape(upgrade.variant) + "\" url=\"" + XmlParsers.escape(upgrade.updateUrl) + "\"/> \n");
		}
		sb.append("</upgrades> \n");
		if (pendingTeaser != null) {
			sb.append(pendingTeaser.toXml());
		}
		sb.append("</message> \n");

		return sb.toString();
	}
}
