/*
 * Each test starts the server and the launcher on the home network, then waits for the first
 * heartbeat. It then opens the debug menu with a key sequence and drives the controller through
 * commandAction, checking the server log and the launcher's data.
 */
package com.lorvozo.globallauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.DebugMenu;
import unnamed.OptionsForm;

/** The debug menu's entries and commands. */
public class DebugMenuTest {
	private DebugMenu menu;

	@Before
	public void setUp() throws Exception {
		Phone.startServer();
		Phone.phone(Phone.HOME);
		Phone.firstStart();
		// Waiting here makes later server log counts start from exactly one entry.
		Phone.waitFor(() -> Phone.serverLog().size() == 1); // the first heartbeat
		// This six-key sequence is what opens the debug menu.
		for (int key : new int[] { Phone.RIGHT, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT }) {
			Phone.press(key);
		}
		Phone.waitFor(() -> Phone.current() instanceof DebugMenu);
		menu = (DebugMenu) Phone.current();
	}

	@After
	public void tearDown() {
		Phone.exit();
		Phone.stopServer();
	}

	@Test
	public void anEntryFetchesAndMergesItsDocument() throws Exception {
		menu.setSelectedIndex(0, true);
		Launcher.controller.commandAction(List.SELECT_COMMAND, menu);
		// The test expects 24 shortcuts after the first entry's document is merged. The log line
		// shows the app id and version appended to the document URL and a matching User-Agent.
		Phone.waitFor(() -> Launcher.controller.data.shortcutCount() == 24);
		assertTrue(Phone.serverLog().contains("GET /docs/shortcuts.xml/GL01/1.0.0 200, User-Agent bwb/IL/GL01/1.0.0"));
	}

	@Test
	public void configurationSaveGivesTheNextHeartbeatItsUrl() throws Exception {
		Launcher.controller.commandAction(Controller.configurationCommand, menu);
		Phone.waitFor(() -> Phone.current() instanceof OptionsForm);
		OptionsForm form = (OptionsForm) Phone.current();
		// Loads the current config into the form: the heartbeat URL and the 60-second interval.
		Launcher.controller.commandAction(Controller.loadCurrentCommand, form);
		assertEquals("http://localhost:8787/hb", form.getUrl());
		assertEquals("60", form.getInterval());
		form.setUrl("http://localhost:8787/other");
		Launcher.controller.commandAction(Controller.saveCommand, form);
		Launcher.controller.commandAction(Controller.exitCommand, form);
		Launcher.controller.commandAction(Controller.heartbeatCommand, menu);
		// The tick fires the timer; the second log entry must post to the saved base URL with the
		// app id, version and heartbeat path appended.
		Phone.tick();
		Phone.waitFor(() -> Phone.serverLog().size() == 2);
		assertTrue(Phone.serverLog().get(1).startsWith("POST /other/GL01/1.0.0/heartbeat"));
	}

	@Test
	public void resetAllWipesTheStoreForAFirstStart() throws Exception {
		// Deleting a shortcut and saving makes the stored data differ from the defaults. After the
		// reset, the restart must count as a first start, with counter 1 and the 9 default
		// shortcuts.
		Launcher.controller.data.deleteShortcut(0);
		Controller.saveDataFor(Launcher.controller);
		Launcher.controller.commandAction(Controller.resetAllCommand, menu);

		Phone.start();
		assertEquals(1, Controller.getExecutionCounter()[0]);
		assertEquals(9, Launcher.controller.data.shortcutCount());
	}
}
