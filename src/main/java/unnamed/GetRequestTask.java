package unnamed;

import com.lorvozo.globallauncher.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * Downloads the content of a URL and hands it to the dispatcher, retrying on
 * failure up to the configured number of attempts.
 */
public final class GetRequestTask implements Runnable {
	private TaskDispatcher owner;

	private String url;
	private Message message;
	private Item callback;
	/**
	 * Starts at 0, unlike PostRequestTask, so one more try is made before maxRetries is reached.
	 */
	private int attempt;

	private HttpConnection connection;
	private InputStream input;

	/**
	 * Creates a fresh download task
	 * 
	 * @param dispatcher
	 *            The task dispatcher which owns the queue which will be used to
	 *            enqueue new task
	 * @param message
	 *            The message providing the configuration
	 */
	public GetRequestTask(TaskDispatcher dispatcher, Message message,
			Item callback, String url) {
		this.owner = dispatcher;
		this.url = url;
		this.callback = callback;
		this.message = message;
	}

	/**
	 * Attempt to send the GET request
	 */
	public final void run() {
		try {
			this.connection = (HttpConnection) Connector.open(this.url);
			this.connection.setRequestProperty("User-Agent", Launcher.UAS_PREFIX + message.config.appId + "/" + Launcher.VERSION);

			final int responseCode = this.connection.getResponseCode();

			if (responseCode == HttpConnection.HTTP_OK) {
				this.input = ((InputConnection) this.connection).openInputStream();

				final ByteArrayOutputStream baos = new ByteArrayOutputStream();

				byte[] bytes = new byte[4096];
				int len;

				while ((len = input.read(bytes)) != -1) {
					baos.write(bytes, 0, len);
				}

				this.closeQuietly();

				// Called after the streams are closed so the callback never runs while the
				// connection is held.
				owner.deliverBytes(this.callback, this.url, baos.toByteArray());
			}

			// handle redirects properly
			else if (responseCode == HttpConnection.HTTP_MOVED_PERM
					|| responseCode == HttpConnection.HTTP_MOVED_TEMP
					|| responseCode == HttpConnection.HTTP_SEE_OTHER
					|| responseCode == HttpConnection.HTTP_TEMP_REDIRECT) {
				String target = this.connection
						.getHeaderField("Location");
				ErrorLog.log("Redirected to: " + target);

				if (target != null) {
					GetRequestTask request = new GetRequestTask(owner,
							this.message, this.callback, target);
					this.owner.enqueue(request);
				} else {
					throw new Exception("Error in redirect");
				}
			}

			// Page not found: not retried, the callback hears of the failure at once
			else if (responseCode == HttpConnection.HTTP_NOT_FOUND) {
				owner.deliverError(this.callback, this.url, null);
			}

			else {
				// Once retries are used up the exception reaches the catch block below, which
				// calls retry again and then reports failure to the callback.
				if (!retry()) {
					throw new Exception("Server error");
				}
			}

		} catch (Exception ex) {
			ErrorLog.log(ex);

			if (!retry()) {
				// The callback hears of a failure only after the last retry.
				owner.deliverError(callback, url, ex);
			}
		} finally {
			this.closeQuietly();
		}
	}

	private void closeQuietly() {
		if (this.input != null) {
			try {
				this.input.close();
				this.input = null;
			} catch (Exception e) {
			}
		}

		if (this.connection != null) {
			try {
				this.connection.close();
				this.connection = null;
			} catch (Exception e) {
			}
		}

		System.gc();
	}

	private boolean retry() {
		if (message.config != null && attempt < message.config.maxRetries) {
			ErrorLog.log("Retrying");

			GetRequestTask request = new GetRequestTask(owner,
					this.message, this.callback, this.url);
			request.attempt = attempt + 1;
			owner.enqueueDelayed(request, message.config.retryDelay * 1000);

			return true;
		} else {
			return false;
		}
	}
	
}
