package com.lorvozo.globallauncher;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import standin.ServerStandIn;
import unnamed.ImageStore;
import unnamed.ShortcutCanvas;

/**
 * Test helper: runs the built launcher in MicroEmulator's Headless runner, in-process, with the
 * phone stand-in's file and the server stand-in on this machine.
 */
final class Phone {
	static final String HOME = "mcc=222\nmnc=10\nnetwork=3\nmidlet=Lorvozo,Chess,1.0.0\n";
	static final File DIR = new File("target/test-phone");
	static final File SERVER = new File(DIR, "server");

	/** URLs the launcher asked the phone to open */
	static final List<String> opened = new Vector<>();

	/** What the launcher and the phone stand-in printed */
	static final StringBuffer output = new StringBuffer();

	private static ServerStandIn server;

	static {
		PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				output.append((char) b);
			}
		}, true));
		Message.addListener((level, title, text, throwable) -> {
			String prefix = "the following URL: ";
			if (text != null && text.contains(prefix)) {
				opened.add(text.substring(text.indexOf(prefix) + prefix.length()));
			}
		});
	}

	/** Writes the phone stand-in's file */
	static void phone(String text) throws IOException {
		DIR.mkdirs();
		File file = new File(DIR, "phone.txt");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		System.setProperty("launcher.phone", file.getPath());
	}

	/** Starts the server stand-in on the launcher's port, with the sample folder of stubs/ */
	static void startServer() throws IOException {
		deleteAll(SERVER);
		for (String sub : new String[] { "docs", "images" }) {
			new File(SERVER, sub).mkdirs();
			for (File f : new File("stubs/server/" + sub).listFiles()) {
				Files.copy(f.toPath(), new File(SERVER, sub + "/" + f.getName()).toPath());
			}
		}
		server = new ServerStandIn(8787, SERVER);
	}

	static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Queues a document for the next heartbeat's answer */
	static void publish(String document) throws IOException {
		new File(SERVER, "queue").mkdirs();
		Files.write(new File(SERVER, "queue/GL01.txt").toPath(), (document + "\n").getBytes(StandardCharsets.UTF_8));
	}

	static List<String> serverLog() throws IOException {
		File log = new File(SERVER, "server.log");
		return log.isFile() ? Files.readAllLines(log.toPath()) : new Vector<String>();
	}

	/** A first start: the record stores wiped */
	static void firstStart(String... options) throws Exception {
		deleteAll(new File(DIR, "home"));
		start(options);
	}

	/** Starts the launcher from the built JAD's properties, with file record stores */
	static void start(String... options) throws Exception {
		System.setProperty("user.home", new File(DIR, "home").getAbsolutePath());
		ImageStore.saveAll(); // a new run: the last one's record stores are closed
		Launcher.controller = null;
		opened.clear();
		output.setLength(0);
		List<String> args = new Vector<>(Arrays.asList("--rms", "file"));
		args.addAll(Arrays.asList(options));
		args.addAll(Arrays.asList("--usesystemclassloader", "com.lorvozo.globallauncher.Launcher", "--propertiesjad",
				"target/GlobalLauncher.jad"));
		Headless.main(args.toArray(new String[0]));
		waitFor(() -> Launcher.controller != null && (current() instanceof ShortcutCanvas || current() instanceof Alert));
	}

	static void exit() {
		if (Launcher.controller != null) {
			Launcher.controller.exitApp();
		}
	}

	static Displayable current() {
		return Display.getDisplay(Launcher.instance).getCurrent();
	}

	static ShortcutCanvas canvas() {
		return (ShortcutCanvas) current();
	}

	static final int RIGHT = Canvas.RIGHT, LEFT = Canvas.LEFT;

	/** Presses the key of a game action (Canvas.UP, ...) on the list */
	static void press(int gameAction) {
		canvas().keyPressed(canvas().getKeyCode(gameAction));
	}

	/** One tick of the heartbeat timer */
	static void tick() {
		new HeartbeatTask(Launcher.controller).run();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; server log: " + serverLog());
			}
			Thread.sleep(50);
		}
	}

	static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}

}
