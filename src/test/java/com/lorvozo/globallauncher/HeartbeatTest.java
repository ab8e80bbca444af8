package com.lorvozo.globallauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.DebugMenu;
import unnamed.ImageStore;
import unnamed.Message;

/** The heartbeat against the server stand-in, and the rules it rests on. */
public class HeartbeatTest {

	@Before
	public void setUp() throws Exception {
		Phone.startServer();
		Phone.phone(Phone.HOME);
		Phone.firstStart();
		// the timer's first tick sends the first heartbeat
		Phone.waitFor(() -> count("POST ") == 1);
	}

	@After
	public void tearDown() {
		Phone.exit();
		Phone.stopServer();
	}

	private static long count(String prefix) throws Exception {
		return Phone.serverLog().stream().filter(line -> line.startsWith(prefix)).count();
	}

	private static Message data() {
		return Launcher.controller.data;
	}

	/** A heartbeat whose interval has passed, answered with the document */
	private static void beat(String document) throws Exception {
		Phone.publish(document);
		// Counted before the tick, so the wait below sees exactly one new POST.
		long posts = count("POST ");
		// A last heartbeat time of 0 makes the next tick due whatever the interval.
		Controller.getHeartbeatTimes(Launcher.controller)[0] = 0L;
		Phone.tick();
		Phone.waitFor(() -> count("POST ") == posts + 1);
	}

	@Test
	public void aHeartbeatBringsThePublishedDocumentWithItsImages() throws Exception {
		// The first heartbeat posted the stored data as XML.
		String posted = new String(Files.readAllBytes(new File(Phone.SERVER, "posted/GL01.xml").toPath()), "UTF-8");
		assertTrue(posted.contains("<midlet MIDlet-Vendor=\"Lorvozo\" MIDlet-Name=\"Chess\""));
		assertTrue(Phone.serverLog().get(0).contains("User-Agent bwb/IL/GL01/1.0.0"));

		beat("docs/sample.xml");
		Phone.waitFor(() -> data().shortcutCount() == 4 && data().config.interval == 120); // the merge's last step
		assertEquals("http://localhost:8787/images/music.png", data().getShortcut(0).imageUrl);
		assertNotNull(ImageStore.loadBytes("http://localhost:8787/images/music_on.png"));
		assertNotNull(data().pendingTeaser.body.image);

		// the canvas draws the new rows: the music image below the 50-pixel teaser header
		Image screen = Image.createImage(240, 320);
		Phone.canvas().paint(screen.getGraphics());
		int[] pixel = new int[1];
		// The pixel at (2, 60): 10 rows into the first list row below the 50-pixel header.
		screen.getRGB(pixel, 0, 1, 2, 60, 1, 1);
		// The alpha byte is masked off before comparing.
		assertEquals(0xb03060, pixel[0] & 0xffffff);

		// the rules of the merge: an upgrade attached to its target, the old interval kept for a beat
		assertEquals("http://localhost:8787/install/chess-2.jad", data().getShortcut(1).target.updateUrl);
		assertEquals(120, data().config.interval);
		assertEquals(60, data().config.previousInterval);
		long posts = count("POST ");
		Controller.getHeartbeatTimes(Launcher.controller)[0] = System.currentTimeMillis() - 90000L;
		Phone.tick(); // 90 s passed: due by the previous 60 s, which is then dropped
		Phone.waitFor(() -> count("POST ") == posts + 1);
		assertEquals(0, data().config.previousInterval);
		Controller.getHeartbeatTimes(Launcher.controller)[0] = System.currentTimeMillis() - 90000L;
		Phone.tick(); // not due by the new 120 s
		// Waits, so that a wrongly sent heartbeat would show in the count.
		Thread.sleep(500);
		assertEquals(posts + 1, count("POST "));
	}

	@Test
	public void roamingAllowsTheHeartbeatOnlyWhereTheConfigSays() throws Exception {
		beat("docs/sample.xml"); // umts="true", and the pair 222/1
		Phone.waitFor(() -> data().config.interval == 120);
		assertTrue(Controller.heartbeatAllowedFor(Launcher.controller)); // at home
		// Lines of mcc, mnc and network; network 3 is UMTS and 2 is GSM, as in DeviceInfo.
		Phone.phone("mcc=262\nmnc=2\nnetwork=3\n");
		assertTrue(Controller.heartbeatAllowedFor(Launcher.controller)); // roaming on UMTS
		Phone.phone("mcc=262\nmnc=2\nnetwork=2\n");
		assertFalse(Controller.heartbeatAllowedFor(Launcher.controller)); // roaming on GSM
		Phone.phone("mcc=222\nmnc=1\nnetwork=2\n");
		// The listed pair allows the heartbeat even on GSM.
		assertTrue(Controller.heartbeatAllowedFor(Launcher.controller)); // an allowed pair
	}

	@Test
	public void aSwitchedOffConfigCallsItsUrlOnceAndStopsTheHeartbeat() throws Exception {
		beat("docs/switchoff.xml");
		Phone.waitFor(() -> count("GET /switchoff/GL01/1.0.0 200") == 1);
		// The switch-off also drops the teaser.
		assertEquals(null, data().pendingTeaser);
		Controller.getHeartbeatTimes(Launcher.controller)[0] = 0L;
		Phone.tick();
		Thread.sleep(500);
		// Only the POSTs of setup and of beat: the due tick after switch-off sends none.
		assertEquals(2, count("POST "));
		assertEquals(1, count("GET /switchoff/"));
	}

	@Test
	public void anItemWhoseImageIsMissingAndATeaserWithoutBodyAreLeftOut() throws Exception {
		// the missing image is the last download: its failure starts the merge
		Files.write(new File(Phone.SERVER, "docs/missing.xml").toPath(), ("<message><shortcuts>"
				+ "<shortcut type=\"link_image\"><img src=\"http://localhost:8787/images/games.png\"/><web href=\"http://b\"/></shortcut>"
				+ "<shortcut type=\"link_image\"><img src=\"http://localhost:8787/images/none.png\"/><web href=\"http://a\"/></shortcut>"
				+ "</shortcuts><teaser id=\"maps\" ttl=\"5\"/></message>").getBytes("UTF-8"));
		beat("docs/missing.xml");
		// Only the shortcut whose image loaded stays.
		Phone.waitFor(() -> data().shortcutCount() == 1);
		assertEquals("http://b", data().getShortcut(0).webHref);
		assertNotNull(data().pendingTeaser.body); // the teaser already shown stays
	}

	@Test
	public void requestsAreRetriedAfterAFailure() throws Exception {
		// With the server down, both the heartbeat and the fetch below fail and are retried.
		Phone.stopServer();
		Controller.getHeartbeatTimes(Launcher.controller)[0] = 0L;
		Phone.tick();
		Controller.getDispatcher(Launcher.controller).fetchXml(DebugMenu.menuUrls[2], data());
		// The server is back before the retry delay runs out.
		Thread.sleep(1000);
		Phone.startServer();
		// retryDelay is 5 s; the retried fetch asks for the same URL
		Phone.waitFor(() -> count("POST ") >= 1 && count("GET /docs/config.xml/GL01/1.0.0 200") == 1);
		// config.xml sets the interval to 30 once it is merged.
		Phone.waitFor(() -> data().config.interval == 30);
	}
}
