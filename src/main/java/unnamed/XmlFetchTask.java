package unnamed;

import com.lorvozo.globallauncher.Launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.xml.parsers.SAXParser;

public final class XmlFetchTask implements Runnable {
	private TaskDispatcher owner;

	private String url;
	private Message message;
	private HttpConnection connection;
	private InputStream input;

	/**
	 * Starts at 0 and the retry check uses <=, so up to maxRetries + 2 requests are made. With
	 * maxRetries 2 that is attempts 0, 1, 2 and 3.
	 */
	private int attempt;

	/**
	 * Creates a fresh xml fetching task, using the given url.
	 * 
	 * @param dispatcher
	 * @param url
	 *            The server portion; the app id and version are appended to it
	 * @param message
	 *            Provides the configuration
	 */
	public XmlFetchTask(TaskDispatcher dispatcher, String url, Message message) {
		this.owner = dispatcher;
		this.url = url;
		this.message = message;
	}

	public final void run() {
		try {
			// building the entire URL (server + app_id + version); the url field stays as given,
			// so a retry asks for the same URL
			String url = this.url;
			if (!url.endsWith("/")) {
				url = url + "/";
			}

			url += this.message.config.appId + "/" + Launcher.VERSION;

			this.connection = (HttpConnection) Connector.open(url);
			this.connection.setRequestProperty("User-Agent", Launcher.UAS_PREFIX + message.config.appId + "/" + Launcher.VERSION);

			final int responseCode = this.connection.getResponseCode();

			if (responseCode == HttpConnection.HTTP_OK) {
				input = ((InputConnection) this.connection).openInputStream();

				final ByteArrayOutputStream baos = new ByteArrayOutputStream();

				byte bytes[] = new byte[4096];
				int len;

				while ((len = this.input.read(bytes)) != -1) {
					baos.write(bytes, 0, len);
				}

				this.closeQuietly();

				// parse the response with a new config handler
				final ByteArrayInputStream bais = new ByteArrayInputStream(
						baos.toByteArray());

				final SAXParser parser = XmlParsers.create();
				final ConfigHandler handler = new ConfigHandler();

				// The parse is done from an in-memory copy so the connection can be released
				// first.
				parser.parse(bais, handler);

				owner.deliverXml(handler.message);
			} else if (responseCode == HttpConnection.HTTP_MOVED_PERM
					|| responseCode == HttpConnection.HTTP_MOVED_TEMP
					|| responseCode == HttpConnection.HTTP_SEE_OTHER
					|| responseCode == HttpConnection.HTTP_TEMP_REDIRECT) {
				String target = this.connection
						.getHeaderField("Location");
				ErrorLog.log("Redirected to: " + target);

				if (target != null) {
					// The redirect target is used as the new base, so the app id and version are
					// appended to it as well.
					XmlFetchTask request = new XmlFetchTask(owner, target, this.message);
					owner.enqueue(request);
				} else {
					throw new Exception("Error in redirect");
				}
			} else if (responseCode == HttpConnection.HTTP_NOT_FOUND) {
				;
			} else {
				retry();
			}
		} catch (final Exception ex) {
			ErrorLog.log(ex);

			retry();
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

	/**
	 * Creates a new fetch task for the same url and enqueues it after the
	 * configured delay.
	 */
	private boolean retry() {
		if (message.config != null && attempt <= message.config.maxRetries) {
			final XmlFetchTask request = new XmlFetchTask(owner, url, message);
			request.attempt = attempt + 1;

			ErrorLog.log("Retring: " + url + " - N: " + attempt);
			owner.enqueueDelayed(request, message.config.retryDelay * 1000);

			return true;
		} else {
			return false;
		}
	}
}
