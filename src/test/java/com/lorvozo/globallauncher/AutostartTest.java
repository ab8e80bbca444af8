/*
 * Starts the launcher with the push registry implementation named by --impl and expects the first
 * start to show an alert with the home network's details. A pause followed by a resume must then
 * show the shortcut canvas and no alert.
 */
package com.lorvozo.globallauncher;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

import unnamed.ShortcutCanvas;

/** With the push registry stand-in, the JAD's autostart connection shows the device info. */
public class AutostartTest {

	@After
	public void tearDown() {
		Phone.exit();
	}

	@Test
	public void theFirstStartShowsTheDeviceInfoAndAResumeDoesNot() throws Exception {
		Phone.phone(Phone.HOME);
		Phone.firstStart("--impl", "standin.PushRegistryStandIn");
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		assertTrue(((Alert) Phone.current()).getString().contains("MCC 222, MNC 10, network UMTS"));

		Launcher.instance.pauseApp();
		Launcher.instance.startApp();
		Phone.waitFor(() -> Phone.current() instanceof ShortcutCanvas);
		// Waits, then checks again that no late alert has replaced the canvas.
		Thread.sleep(500);
		assertTrue(Phone.current() instanceof ShortcutCanvas);
	}
}
