/*
 * Single shared text box for showing the last message.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text box titled "Last Message" with a Back command.
 */
public final class LastMessageBox extends TextBox {
	public static final Command backCommand = new Command("Back", Command.BACK,
			1);
	/**
	 * Created once in the static initializer. Every caller gets this same screen.
	 */
	public static final LastMessageBox instance;

	private LastMessageBox() {
		// Holds at most 1000 characters. By the TextBox contract, setting longer text throws
		// IllegalArgumentException.
		super("Last Message", "", 1000, TextField.ANY);

		this.addCommand(backCommand);
	}

	static {
		instance = new LastMessageBox();
	}
}
