/*
 * Options screen with two text fields, a URL and an interval. Callers read and write both fields
 * as strings through the accessors.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class OptionsForm extends Form {
	private TextField urlField;
	private TextField intervalField;

	public OptionsForm() {
		super("Options");

		this.buildFields();
	}

	private void buildFields() {
		// Accepts up to 200 characters and starts with a default URL.
		this.urlField = new TextField("HB URL", "http://www.somewhere.com", 200,
				TextField.URL);
		this.urlField.setLayout(Item.LAYOUT_NEWLINE_AFTER);

		// Numeric field of at most 7 characters that starts empty.
		this.intervalField = new TextField("HB interval", "", 7,
				TextField.NUMERIC);
		this.intervalField.setLayout(Item.LAYOUT_NEWLINE_AFTER);

		this.append(this.urlField);
		this.append(this.intervalField);
	}

	public final String getUrl() {
		return this.urlField.getString();
	}

	public final String getInterval() {
		// May return "" or a string of digits; the caller has to parse it.
		return this.intervalField.getString();
	}

	public final void setUrl(String url) {
		this.urlField.setString(url);
	}

	public final void setInterval(int interval) {
		// A value with more than 7 characters, such as 12345678, exceeds the field size and makes
		// setString throw IllegalArgumentException.
		this.intervalField.setString(Integer.toString(interval));
	}
}
