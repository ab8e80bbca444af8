package unnamed;

import com.lorvozo.globallauncher.Launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Posts the message XML to the server, retrying on failure up to the
 * configured number of attempts.
 */
public final class PostRequestTask implements Runnable {
	private TaskDispatcher owner;

	private Message message;

	private HttpConnection connection;
	private InputStream input;
	private OutputStream output;

	private String redirectUrl;

	/** The current attempt being performed (does not include redirects) */
	public int attempt = 1;

	/**
	 * Creates a fresh message posting task
	 * 
	 * @param dispatcher
	 *            The task dispatcher which owns the queue which will be used to
	 *            enqueue new task
	 * @param message
	 *            The message to be sent, including configuration
	 */
	public PostRequestTask(TaskDispatcher dispatcher, Message message) {
		this(dispatcher, message, null);
	}

	/**
	 * Creates a new task with the specified URL as endpoint. Only used for the
	 * case of a redirect, as a config should normally be used.
	 */
	private PostRequestTask(TaskDispatcher dispatcher, Message message,
			String redirectUrl) {
		this.owner = dispatcher;
		this.message = message;
		this.redirectUrl = redirectUrl;
	}

	/**
	 * Attempt to send the POST request
	 */
	public final void run() {
		try {
			// computing correct location and opening connection
			String url;

			// A redirect target is used as given; the app id, version and path are not appended
			// again.
			if (redirectUrl == null) {
				// build URL from configuration (standard option)

				url = message.config.baseUrl;

				if (!url.endsWith("/")) {
					url = url + "/";
				}

				url = url + message.config.appId + "/" + Launcher.VERSION + "/"
						+ message.path;
			} else {
				// redirect target
				url = redirectUrl;
			}

			this.connection = (HttpConnection) Connector.open(url);
			this.connection.setRequestProperty("User-Agent", Launcher.UAS_PREFIX + message.config.appId + "/" + Launcher.VERSION);

			// updating HTTP method and content type
			this.connection.setRequestMethod(HttpConnection.POST);
			this.connection.setRequestProperty("Content-Type", "text/xml");

			// getting associated data
			byte[] bytes = message.toXmlString().getBytes();

			// initiating the connection and sending the content
			this.output = ((OutputConnection) this.connection).openOutputStream();

			this.output.write(bytes);

			int responseCode = this.connection.getResponseCode();

			ErrorLog.log("Response code: " + responseCode);
			if (responseCode == HttpConnection.HTTP_OK) {
				this.input = ((InputConnection) this.connection).openInputStream();

				final ByteArrayOutputStream baos = new ByteArrayOutputStream();

				bytes = new byte[4096];
				int len;

				while ((len = input.read(bytes)) != -1) {
					baos.write(bytes, 0, len);
				}

				this.closeQuietly();

				// An empty body leaves the controller untouched.
				if (baos.size() != 0) {
					final ByteArrayInputStream bais = new ByteArrayInputStream(
							baos.toByteArray());

					final XmlWriter xmlReader = new XmlWriter(
							new InputStreamReader(bais));

					final String response = new String(baos.toByteArray());
					final boolean isUrl = response.startsWith("http://");

					if (isUrl) {
						final String url2 = xmlReader.readUrl();
						owner.applyUrl(url2);
					} else {
						owner.refresh();
					}
				}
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
					// Redirects keep the current attempt count at its starting value and are
					// enqueued without delay, so a redirect loop is not bounded by maxRetries.
					PostRequestTask request = new PostRequestTask(owner,
							message, target);
					owner.enqueue(request);
				} else {
					throw new Exception("Error in redirect");
				}
			}

			// Page not found: not retried
			else if (responseCode == HttpConnection.HTTP_NOT_FOUND) {
			}

			else {
				retry();
			}

		} catch (Exception ex) {
			ErrorLog.log(ex);

			retry();
		} finally {
			this.closeQuietly();
		}
	}

	/**
	 * Schedules a new attempt of the current request after the configured delay.
	 */
	private boolean retry() {
		// Attempts start at 1, so maxRetries is the total number of tries including the first.
		// With maxRetries 3 and retryDelay 5, tries follow at roughly 5 second intervals.
		if (message.config != null && attempt < message.config.maxRetries) {
			PostRequestTask request = new PostRequestTask(owner, message);
			request.attempt = attempt + 1;
			// retryDelay is in seconds; it is converted to milliseconds here.
			owner.enqueueDelayed(request, message.config.retryDelay * 1000);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Closes any resources which can remain open from a previous attempt.
	 */
	private void closeQuietly() {
		if (this.input != null) {
			try {
				this.input.close();
				this.input = null;
			} catch (Exception e) {
			}
		}

		if (this.output != null) {
			try {
				this.output.close();
				this.output = null;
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

}
