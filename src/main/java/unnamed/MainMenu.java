/*
 * An empty implicit list titled "Menu", holding only the shared back command.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class MainMenu extends List {
	public static final Command backCommand = new Command("Back", Command.BACK, 1);

	public MainMenu() {
		super("Menu", List.IMPLICIT);

		this.addCommand(backCommand);
	}
}
