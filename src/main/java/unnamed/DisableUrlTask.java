/*
 * Builds the disable URL from the message config, sends one GET with the launcher User-Agent, and
 * reads and discards the body. A non-200 reply or any exception is logged only and is never
 * retried.
 */
package unnamed;

import com.lorvozo.globallauncher.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * Sends a single GET request to the pending disable URL of the message's
 * configuration. Aborts if any exception is encountered.
 */
public final class DisableUrlTask implements Runnable {
	private TaskDispatcher owner;

	private String url;
	private Message message;

	private HttpConnection connection;
	private InputStream input;

	public DisableUrlTask(TaskDispatcher dispatcher, Message message) {
		this.owner = dispatcher;
		this.message = message;

		// Takes the pending URL and clears it on the shared config at the same time, so a second
		// task built for the same message finds null and sends nothing.
		this.url = this.message.config.pendingUrl;
		this.message.config.pendingUrl = null;
	}

	public final void run() {
		try {
			if (this.url != null) {
				System.out.println("Disable URL: " + this.url);

				if (!this.url.endsWith("/")) {
					this.url += "/";
				}

				this.url += this.message.config.appId + "/" + Launcher.VERSION;

				this.connection = (HttpConnection) Connector.open(this.url);
				this.connection.setRequestProperty("User-Agent", Launcher.UAS_PREFIX + this.message.config.appId + "/" + Launcher.VERSION);

				int responseCode = this.connection.getResponseCode();

				if (responseCode == HttpConnection.HTTP_OK) {
					this.input = ((InputConnection) this.connection).openInputStream();

					final ByteArrayOutputStream baos = new ByteArrayOutputStream();

					byte bytes[] = new byte[4096];
					int len;

					// The body is buffered only to drain the connection; the bytes are never used.
					while ((len = input.read(bytes)) != -1) {
						baos.write(bytes, 0, len);
					}

					// Closes early; the finally block calls this again, and it does nothing then
					// because each field is nulled after a successful close.
					this.closeQuietly();
				} else {
					throw new Exception("Server error");
				}
			}
		} catch (final Exception ex) {
			ErrorLog.log(ex);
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
}
