/*
 * Central queue front end. The factory methods wrap a message into download, upload, fetch or
 * delete tasks and put them on the shared TaskQueue. When tasks finish, they call back through
 * refresh, applyUrl and the deliver methods, which forward to the Controller. Retries wait on a
 * Timer before they join the queue.
 */
package unnamed;

import com.lorvozo.globallauncher.Controller;

import java.util.Timer;
import java.util.TimerTask;

public final class TaskDispatcher {
	private Controller controller;
	private TaskQueue queue;
	private Timer timer;

	public TaskDispatcher(String initialUrl, Controller controller) {
		this.controller = controller;

		this.queue = new TaskQueue();
		// A single Timer holds every delayed retry.
		this.timer = new Timer();
	}

	public final void postMessage(Message message) {
		queue.enqueue(new PostRequestTask(this, message));
	}

	public final void fetchXml(String url, Message message) {
		queue.enqueue(new XmlFetchTask(this, url, message));
	}

	public final void fetchBytes(Message message, Item item, String url) {
		queue.enqueue(new GetRequestTask(this, message, item, url));
	}

	public final void disableUrl(Message message) {
		// Goes to the front so the disable request runs before any work already waiting.
		queue.enqueueFront(new DisableUrlTask(this, message));
	}

	public final void enqueue(Runnable task) {
		queue.enqueue(task);
	}

	/**
	 * The delay is in milliseconds. When the timer fires, the task is only put on the queue and is
	 * not run on the timer thread.
	 */
	public final void enqueueDelayed(final Runnable task, long delay) {
		timer.schedule(new TimerTask() {
			public final void run() {
				ErrorLog.log("Enqueuing new task");

				queue.enqueue(task);
			}
		}, delay);
	}

	public final void deleteImage(String imageName) {
		queue.enqueue(new DeleteImageTask(imageName));
	}

	public final void refresh() {
		controller.refresh();
	}

	public final void applyUrl(String url) {
		controller.showMessage(url);
	}

	public final void deliverBytes(Item item, String url, byte[] content) {
		controller.onImageDownloaded(item, url, content);
	}

	public final void deliverError(Item item, String url, Exception ex) {
		// The item, URL and exception are dropped, so the controller learns only that a download
		// failed, not which one.
		controller.onDownloadFailed();
	}

	public final void deliverXml(Message message) {
		controller.setData(message);
	}
}
