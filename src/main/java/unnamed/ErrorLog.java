package unnamed;

/**
 * Writes each line to standard output and keeps the last one in the debug console.
 */
public final class ErrorLog {
	private ErrorLog() {
	}

	public static void log(String line) {
		System.out.println(line);

		// Cut to the box's maximum size so that setString accepts it; a null line passes through
		// unchanged.
		if (line != null && line.length() > LastMessageBox.instance.getMaxSize()) {
			line = line.substring(0, LastMessageBox.instance.getMaxSize());
		}
		LastMessageBox.instance.setString(line);
	}

	public static void log(Exception ex) {
		log(String.valueOf(ex));
	}

	public static void logError(Exception ex) {
		log("Error: " + ex);
	}
}
