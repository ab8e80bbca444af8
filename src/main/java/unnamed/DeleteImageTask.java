/*
 * Queued work item that removes one named image from ImageStore, logging before and after. Any
 * exception is logged and not rethrown, so run always returns normally.
 */
package unnamed;

public final class DeleteImageTask implements Runnable {
	private String imageName;

	public DeleteImageTask(String imageName) {
		this.imageName = imageName;
	}

	public final void run() {
		try {
			ErrorLog.log("Task is deleting image " + imageName);
			ImageStore.remove(imageName);
			ErrorLog.log("Task has deleted image " + imageName);
		} catch (final Exception ex) {
			ErrorLog.log(ex);
		}
	}
}
