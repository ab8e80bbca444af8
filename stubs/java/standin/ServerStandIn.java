/*
 * STAND-IN for the launcher's server, which can't be had here. A small HTTP server on this
 * machine that does the server's work from what a person publishes in its folder:
 *
 *   POST <base>/<appId>/<version>/<path>   a heartbeat: the posted XML is kept in
 *                                          posted/<appId>.xml, and the answer is the URL of the
 *                                          next document queued in queue/<appId>.txt (its first
 *                                          line, taken off the queue), or an empty body
 *   GET  <document>/<appId>/<version>      a document: the file <document> of the folder
 *   GET  <file>                            an image (or any file) of the folder, 404 if missing
 *   GET  /switchoff/<appId>/<version>      a switch-off call: answered with 200
 *
 * Every request is logged, with its User-Agent, on standard output and in server.log.
 * Usage: java -cp target/classes standin.ServerStandIn <port> <folder>
 */
package standin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServerStandIn {
	private final File folder;
	private final HttpServer server;

	public ServerStandIn(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new ServerStandIn(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Server stand-in on port " + args[0] + ", folder " + args[1]);
	}

	private synchronized void log(String line) {
		System.out.println(line);
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(folder, "server.log"), true))) {
			out.println(line);
		} catch (IOException e) {
			System.out.println("Cannot write server.log: " + e);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String[] segments = path.substring(1).split("/");
		String agent = exchange.getRequestHeaders().getFirst("User-Agent");
		byte[] answer = new byte[0];
		int status = 200;

		if (exchange.getRequestMethod().equals("POST") && segments.length >= 3) {
			String appId = segments[segments.length - 3];
			byte[] posted = readAll(exchange.getRequestBody());
			File postedFile = new File(folder, "posted/" + appId + ".xml");
			postedFile.getParentFile().mkdirs();
			Files.write(postedFile.toPath(), posted);
			String next = nextQueued(appId);
			if (next != null) {
				answer = ("http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + next).getBytes(StandardCharsets.UTF_8);
			}
			log("POST " + path + " " + posted.length + " bytes, User-Agent " + agent + ", answer " + new String(answer, StandardCharsets.UTF_8));
		} else {
			File file = new File(folder, path);
			if (!file.isFile() && segments.length > 2) {
				// a document: <document>/<appId>/<version>
				file = new File(folder, path.substring(0, path.lastIndexOf('/', path.lastIndexOf('/') - 1)));
			}
			if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
				answer = Files.readAllBytes(file.toPath());
			} else if (!path.startsWith("/switchoff/")) {
				status = 404;
			}
			log("GET " + path + " " + status + ", User-Agent " + agent);
		}

		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** Takes the first line off queue/<appId>.txt */
	private synchronized String nextQueued(String appId) throws IOException {
		File queue = new File(folder, "queue/" + appId + ".txt");
		if (!queue.isFile()) {
			return null;
		}
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(queue.toPath())) {
			if (!line.trim().isEmpty()) {
				lines.add(line.trim());
			}
		}
		if (lines.isEmpty()) {
			return null;
		}
		String next = lines.remove(0);
		Files.write(queue.toPath(), lines);
		return next;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
