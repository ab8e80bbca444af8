package com.lorvozo.globallauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.ImageKey;
import unnamed.ImageStore;
import unnamed.Message;
import unnamed.Shortcut;

/** The list of the default data, keys sent to its canvas. */
public class ShortcutListTest {

	@Before
	public void setUp() throws Exception {
		Phone.phone(Phone.HOME);
		Phone.firstStart();
	}

	@After
	public void tearDown() {
		Phone.exit();
	}

	private static Message data() {
		return Launcher.controller.data;
	}

	/** Moves the focus from the teaser header to a row */
	private static void focus(int index) {
		for (int i = 0; i < 30 && Phone.canvas().selectedIndex != index; i++) {
			Phone.press(Canvas.DOWN);
		}
		assertEquals(index, Phone.canvas().selectedIndex);
	}

	/** Hides the list and shows it again */
	private static void showListAgain() throws Exception {
		Launcher.controller.showDebugMenu();
		Phone.waitFor(() -> !(Phone.current() instanceof Canvas));
		Launcher.controller.showMainCanvas();
		Phone.waitFor(() -> Phone.current() instanceof Canvas);
		Thread.sleep(300);
	}

	@Test
	public void upAndDownWrapAroundThroughTheTeaserHeader() throws Exception {
		assertEquals(-1, Phone.canvas().selectedIndex);
		Phone.press(Canvas.DOWN);
		assertEquals(0, Phone.canvas().selectedIndex);
		Phone.press(Canvas.UP);
		assertEquals(-1, Phone.canvas().selectedIndex);
		Phone.press(Canvas.UP);
		assertEquals(8, Phone.canvas().selectedIndex);
		Phone.press(Canvas.DOWN);
		assertEquals(-1, Phone.canvas().selectedIndex);

		// without a teaser the wrap joins the last row and the first
		data().pendingTeaser = null;
		Phone.canvas().updateLayout();
		assertEquals(0, Phone.canvas().selectedIndex);
		Phone.press(Canvas.UP);
		assertEquals(8, Phone.canvas().selectedIndex);
		Phone.press(Canvas.DOWN);
		assertEquals(0, Phone.canvas().selectedIndex);
	}

	@Test
	public void aShortcutShowsItsInfoThenOpensItsLinkOrApp() throws Exception {
		focus(0); // News: an image, no text, a web link
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> Phone.opened.contains("http://localhost:8787/web/news"));
		assertEquals(1, ImageStore.load().getShortcut(0).clickCount);

		focus(1); // Chess: its text shows first, OK launches the installed app
		Phone.press(Canvas.FIRE);
		assertEquals(1, Phone.canvas().mode);
		Phone.press(Canvas.FIRE);
		assertEquals(0, Phone.canvas().mode);
		assertTrue(Phone.output.toString().contains("launching Lorvozo / Chess"));

		// an upgrade's URL is opened once, instead of the app
		data().getShortcut(1).target.updateUrl = "http://localhost:8787/install/chess-2.jad";
		Phone.output.setLength(0);
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> Phone.opened.contains("http://localhost:8787/install/chess-2.jad"));
		assertFalse(Phone.output.toString().contains("launching"));
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.FIRE);
		assertTrue(Phone.output.toString().contains("launching Lorvozo / Chess"));
	}

	@Test
	public void theTeaserOpensItsUrlAndBringsItsShortcutWhichInstallsItsApp() throws Exception {
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> Phone.opened.contains("http://localhost:8787/web/maps"));
		assertEquals(1, data().pendingTeaser.clickCount);
		assertEquals(10, data().shortcutCount());

		focus(9); // Maps: its app is missing, so OK opens its install URL
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.FIRE);
		Phone.waitFor(() -> Phone.opened.contains("http://localhost:8787/install/maps.jad"));
	}

	@Test
	public void atTheLimitDeleteModeMakesRoomOrBackDropsTheTeasersShortcut() throws Exception {
		for (int i = data().shortcutCount() + data().deletableCount(); i < 25; i++) {
			Shortcut link = new Shortcut();
			link.type = 2;
			link.webHref = "http://localhost:8787/web/" + i;
			data().addShortcut(link);
		}
		data().getShortcut(0).flexed = true;
		Phone.canvas().updateLayout();

		// Back in view mode only sends the launcher to the background
		Launcher.controller.commandAction(Controller.exitCommand, Phone.canvas());
		assertNotNull(data().pendingTeaser.body.pendingTarget);

		Phone.press(Canvas.FIRE); // the teaser: the limit message
		assertEquals(1, Phone.canvas().mode);
		Phone.press(Canvas.FIRE); // OK: delete mode
		assertEquals(2, Phone.canvas().mode);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE); // the flexed News stays
		assertEquals(2, Phone.canvas().mode);
		assertEquals(24, data().shortcutCount());
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE); // Chess goes, parked Maps comes
		assertEquals(0, Phone.canvas().mode);
		assertEquals(24, data().shortcutCount());
		assertEquals("Maps", data().getShortcut(23).text);
		assertFalse("Chess".equals(data().getShortcut(1).text));

		focus(-1);
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.FIRE);
		assertEquals(2, Phone.canvas().mode);
		Launcher.controller.commandAction(Controller.exitCommand, Phone.canvas());
		assertEquals(0, Phone.canvas().mode);
		assertNull(data().pendingTeaser.body.pendingTarget);
		assertEquals(24, data().shortcutCount());
	}

	@Test
	public void showingTheListChecksTheInstalledApps() throws Exception {
		// a teaser's shortcut with no install URL, whose app is missing, is removed
		Shortcut golf = new Shortcut();
		golf.fromTeaser = true;
		ImageKey target = new ImageKey();
		target.vendor = "Lorvozo";
		target.name = "Golf";
		target.variant = "1";
		golf.target = target;
		data().addShortcut(golf);
		Launcher.controller.checkApplications();
		assertEquals(-1, data().indexOfShortcut(golf));

		// Mail installed: the deletable returns; Chess removed: it is parked
		Phone.phone("mcc=222\nmnc=10\nnetwork=3\nmidlet=Lorvozo,Mail,1.0\n");
		showListAgain();
		assertEquals(1, data().deletableCount());
		assertEquals("Chess", data().deletable(0).text);
		assertEquals("Mail", data().getShortcut(data().shortcutCount() - 1).text);

		// the teaser's app installed: its shortcut joins the list and the teaser retires
		Phone.phone("mcc=222\nmnc=10\nnetwork=3\nmidlet=Lorvozo,Mail,1.0\nmidlet=Lorvozo,Maps,1.0\n");
		showListAgain();
		assertNull(data().pendingTeaser);
		assertEquals("Maps", data().getShortcut(data().shortcutCount() - 1).text);

		// a teaser's shortcut whose app went away is removed, not parked
		Phone.phone("mcc=222\nmnc=10\nnetwork=3\nmidlet=Lorvozo,Mail,1.0\n");
		showListAgain();
		assertEquals("Mail", data().getShortcut(data().shortcutCount() - 1).text);
		assertEquals(1, data().deletableCount());
	}
}
