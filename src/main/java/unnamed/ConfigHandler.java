/*
 * Builds one Message from a SAX stream, creating an object in startElement for each element it
 * knows and ignoring the rest. Nested img, title, body and roaming elements fill whichever item is
 * open in current: the open shortcut, else the open teaser body. When a shortcut ends, endElement
 * files it as the teaser body's pendingTarget, as a deletable or as a list shortcut, depending on
 * which enclosing element is still open. Missing numeric attributes fall back to defaults, but
 * malformed numbers throw and end the parse.
 */
package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the launcher's XML vocabulary (what Message.toXmlString writes) into a Message: the
 * stored data, the default data in the jar and the server's documents alike.
 */
public final class ConfigHandler extends DefaultHandler {
	/**
	 * The result, read by the caller after the parse returns; a new handler is needed for each
	 * document.
	 */
	public Message message = new Message();

	/**
	 * Item that img, title, body and roaming elements fill; null outside any shortcut or teaser
	 * body, where those elements are ignored.
	 */
	private MediaItem current;
	private Shortcut shortcut;
	/**
	 * Non-null from a teaserbody start tag to its end tag, so a shortcut closing in between
	 * belongs to the teaser.
	 */
	private TeaserBody teaserBody;
	private boolean inDeletables;
	/**
	 * Non-null only between roamingtext tags, so characters outside them are dropped.
	 */
	private StringBuffer roamingText;

	public final void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals("config")) {
			final Config config = new Config();
			config.appId = attributes.getValue("appid");
			config.baseUrl = attributes.getValue("url");
			config.interval = parseInt(attributes.getValue("interval"), 0);
			// LOCAL_ attributes come only from the launcher's own stored XML; in a server document
			// they are absent and give 0.
			config.previousInterval = parseInt(attributes.getValue("LOCAL_previous_interval"), 0);
			config.maxRetries = parseInt(attributes.getValue("retries"), 0);
			config.retryDelay = parseInt(attributes.getValue("retrydelay"), 0);
			config.homeMcc = parseInt(attributes.getValue("homemcc"), 0);
			config.homeMnc = parseInt(attributes.getValue("homemnc"), 0);
			config.pendingUrl = attributes.getValue("switchoffurl");
			config.switchedOff = parseBoolean(attributes.getValue("switchoff"));
			config.umtsHeartbeat = parseBoolean(attributes.getValue("umts"));
			config.gsmHeartbeat = parseBoolean(attributes.getValue("gsm"));
			message.config = config;
		} else if (qName.equals("roaming") && message.config != null) {
			final Size size = new Size();
			size.mcc = parseInt(attributes.getValue("mcc"), 0);
			size.mnc = parseInt(attributes.getValue("mnc"), 0);
			message.config.sizes.addElement(size);
		} else if (qName.equals("deletables")) {
			inDeletables = true;
		} else if (qName.equals("upgrade")) {
			final Triple upgrade = new Triple();
			upgrade.vendor = attributes.getValue("MIDlet-Vendor");
			upgrade.name = attributes.getValue("MIDlet-Name");
			upgrade.variant = attributes.getValue("MIDlet-X");
			upgrade.updateUrl = attributes.getValue("url");
			message.upgrades.addElement(upgrade);
		} else if (qName.equals("teaser")) {
			final Teaser teaser = new Teaser();
			teaser.id = attributes.getValue("id");
			teaser.ttl = parseInt(attributes.getValue("ttl"), 0);
			final String appeared = attributes.getValue("LOCAL_teaser_appeared");
			// A missing value gives 0; any other text must be a valid long or Long.parseLong
			// throws.
			teaser.appearedTime = appeared == null ? 0L : Long.parseLong(appeared);
			teaser.clickCount = parseInt(attributes.getValue("LOCAL_click_count"), 0);
			message.pendingTeaser = teaser;
		} else if (qName.equals("teaserbody")) {
			teaserBody = new TeaserBody();
			teaserBody.url = attributes.getValue("url");
			teaserBody.action = parseInt(attributes.getValue("action"), 0);
			teaserBody.flags = parseInt(attributes.getValue("flags"), 0);
			teaserBody.position = parseInt(attributes.getValue("position"), 0);
			current = teaserBody;
			// A teaserbody outside any teaser still becomes current but is attached to nothing.
			if (message.pendingTeaser != null) {
				message.pendingTeaser.body = teaserBody;
			}
		} else if (qName.equals("shortcut")) {
			shortcut = new Shortcut();
			final String type = attributes.getValue("type");
			// link_image gives 0, link_image_text 1, link_text 2; a missing or unknown type gives
			// -1.
			shortcut.type = "link_image".equals(type) ? 0 : "link_image_text".equals(type) ? 1
					: "link_text".equals(type) ? 2 : -1;
			shortcut.fromTeaser = "true".equals(attributes.getValue("LOCAL_fromteaser"));
			// Without bgcolor the value the new Shortcut already holds is kept.
			shortcut.bgColor = parseColor(attributes.getValue("bgcolor"), shortcut.bgColor);
			final String position = attributes.getValue("position");
			if (position != null) {
				// "up" gives 0 and any other value gives 1; without the attribute the shortcut's
				// own default stays.
				shortcut.position = position.equals("up") ? 0 : 1;
			}
			shortcut.clickCount = parseInt(attributes.getValue("LOCAL_click_count"), 0);
			shortcut.flexed = "true".equals(attributes.getValue("LOCAL_flexed"));
			current = shortcut;
		} else if (qName.equals("img") && current != null) {
			current.imageUrl = attributes.getValue("src");
			current.altImageUrl = attributes.getValue("srcdwl");
		} else if (qName.equals("title") && current != null) {
			current.text = attributes.getValue("text");
			// Without a color attribute -1 is stored, the unset value MediaItem's writer skips.
			current.textColor = parseColor(attributes.getValue("color"), -1);
		} else if (qName.equals("body") && current != null) {
			current.bodyText = attributes.getValue("text");
			current.bodyColor = parseColor(attributes.getValue("color"), -1);
		} else if (qName.equals("roamingnotification") && current != null) {
			current.roamingDisabled = "true".equals(attributes.getValue("disable"));
		} else if (qName.equals("roamingtext")) {
			roamingText = new StringBuffer();
		} else if (qName.equals("web") && shortcut != null) {
			shortcut.webHref = attributes.getValue("href");
		} else if (qName.equals("midlet") && shortcut != null) {
			final ImageKey target = new ImageKey();
			target.vendor = attributes.getValue("MIDlet-Vendor");
			target.name = attributes.getValue("MIDlet-Name");
			target.variant = attributes.getValue("MIDlet-X");
			target.installUrl = attributes.getValue("substituteURL");
			shortcut.target = target;
		} else if (qName.equals("alert")) {
			message.alertText = attributes.getValue("text");
		}
	}

	/**
	 * A parser may split one text node over several calls, so the chunks are appended, not
	 * replaced.
	 */
	public final void characters(char[] ch, int start, int length) {
		if (roamingText != null) {
			roamingText.append(ch, start, length);
		}
	}

	public final void endElement(String uri, String localName, String qName) {
		if (qName.equals("deletables")) {
			inDeletables = false;
		} else if (qName.equals("teaserbody")) {
			teaserBody = null;
			current = null;
		} else if (qName.equals("roamingtext")) {
			// Trimming drops the whitespace around the text; with no open item the text is
			// discarded.
			if (current != null) {
				current.roamingText = roamingText.toString().trim();
			}
			roamingText = null;
		} else if (qName.equals("shortcut")) {
			// The teaser body is checked first, so a shortcut inside a teaser never reaches the
			// deletables or the list.
			if (teaserBody != null) {
				teaserBody.pendingTarget = shortcut;
			} else if (inDeletables) {
				message.deletables.addElement(shortcut);
			} else {
				message.shortcuts.addElement(shortcut);
			}
			shortcut = null;
			// Hands current back to the enclosing teaser body, or null at top level, so later img
			// or title elements in the teaserbody fill it again.
			current = teaserBody;
		}
	}

	/**
	 * Surrounding spaces are trimmed; non-numeric text throws NumberFormatException out of the
	 * parse.
	 */
	private static int parseInt(String value, int fallback) {
		return value == null ? fallback : Integer.parseInt(value.trim());
	}

	/** Hex colour, with or without a 0x prefix */
	private static int parseColor(String value, int fallback) {
		if (value == null) {
			return fallback;
		}
		value = value.trim();
		// For example "0xFF8800" becomes "FF8800", which parses to 16746496; eight digits above
		// 7fffffff, such as ffffffff, throw.
		if (value.startsWith("0x") || value.startsWith("0X")) {
			value = value.substring(2);
		}
		return Integer.parseInt(value, 16);
	}

	private static Boolean parseBoolean(String value) {
		// Three states: null when absent, TRUE only for exactly "true", FALSE for anything else,
		// such as "TRUE".
		return value == null ? null : "true".equals(value) ? Boolean.TRUE : Boolean.FALSE;
	}
}
