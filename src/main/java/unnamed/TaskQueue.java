/*
 * Any thread can queue tasks, and they run one by one on the single worker thread the constructor
 * starts; enqueueFront puts a task ahead of all waiting ones.
 */
package unnamed;

import java.util.Vector;

/**
 * Runs tasks one at a time, in order, on one worker thread.
 */
public final class TaskQueue implements Runnable {
	private final Vector tasks = new Vector();

	public TaskQueue() {
		new Thread(this).start();
	}

	public final synchronized void enqueue(Runnable task) {
		tasks.addElement(task);
		notify();
	}

	public final synchronized void enqueueFront(Runnable task) {
		tasks.insertElementAt(task, 0);
		notify();
	}

	private synchronized Runnable next() throws InterruptedException {
		// The loop re-checks the queue after waking, in case the wait returned early.
		while (tasks.isEmpty()) {
			wait();
		}
		final Runnable task = (Runnable) tasks.elementAt(0);
		tasks.removeElementAt(0);
		return task;
	}

	public final void run() {
		while (true) {
			try {
				// A failing task is logged and the worker goes on; only an interrupt ends the
				// thread.
				next().run();
			} catch (InterruptedException ex) {
				return;
			} catch (Exception ex) {
				ErrorLog.log(ex);
			}
		}
	}
}
