package com.lorvozo.globallauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.ConfigHandler;
import unnamed.ImageKey;
import unnamed.Message;
import unnamed.Shortcut;
import unnamed.XmlParsers;

/** Start and persistence, and the data's XML round trip. */
public class StartTest {

	@Before
	public void setUp() throws Exception {
		Phone.phone(Phone.HOME);
	}

	@After
	public void tearDown() {
		Phone.exit();
	}

	@Test
	public void firstStartShowsTheDefaultDataCountsAndStartsTheHeartbeat() throws Exception {
		Phone.firstStart();

		Message data = Launcher.controller.data;
		// the default data: ten shortcuts, of which Mail's app is missing and so it is parked
		assertEquals(9, data.shortcutCount());
		assertEquals(1, data.deletableCount());
		assertEquals("Mail", data.deletable(0).text);
		assertEquals(0, data.getShortcut(0).type);
		assertNotNull(data.getShortcut(0).image);
		assertEquals(1, data.getShortcut(1).type);
		assertEquals(2, data.getShortcut(2).type);
		assertEquals("maps", data.pendingTeaser.id);
		assertEquals(-1, Phone.canvas().selectedIndex);
		assertEquals(1, Controller.getExecutionCounter()[0]);
		// the timer's first tick, a second after the start, takes the heartbeat's time
		Phone.waitFor(() -> Controller.getLastHeartbeat(Launcher.controller) != 0);
	}

	@Test
	public void aRestartKeepsTheDataTheCounterAndTheHeartbeatTime() throws Exception {
		Phone.firstStart();
		Phone.waitFor(() -> Controller.getHeartbeatTimes(Launcher.controller)[0] != 0);
		long beat = Controller.getHeartbeatTimes(Launcher.controller)[0];
		Launcher.controller.data.deleteShortcut(3);
		Launcher.controller.data.getShortcut(0).countClick();
		Controller.saveDataFor(Launcher.controller);
		Phone.exit();

		Phone.start();
		Message data = Launcher.controller.data;
		assertEquals(8, data.shortcutCount());
		assertEquals(1, data.getShortcut(0).clickCount);
		assertEquals(2, Controller.getExecutionCounter()[0]);
		assertEquals(beat, Controller.getHeartbeatTimes(Launcher.controller)[0]);
	}

	@Test
	public void theMessageReadsBackAsItWasWritten() throws Exception {
		Phone.firstStart(); // the log's console needs the running launcher
		String xml = "<message><config appid=\"A1\" url=\"http://h/hb\" interval=\"60\" retries=\"2\" retrydelay=\"7\""
				+ " homemcc=\"222\" homemnc=\"10\" LOCAL_previous_interval=\"30\" switchoffurl=\"http://h/off\""
				+ " switchoff=\"false\" umts=\"true\" gsm=\"false\"><roaming mcc=\"262\" mnc=\"2\"/></config>"
				+ "<shortcuts><shortcut type=\"link_image_text\" LOCAL_fromteaser=\"true\" bgcolor=\"0xff\" position=\"down\""
				+ " LOCAL_click_count=\"4\" LOCAL_flexed=\"true\"><img src=\"http://h/a.png\" srcdwl=\"http://h/b.png\"/>"
				+ "<title text=\"T &amp; &quot;U&quot; &lt;V&gt;\" color=\"ff0000\"/><body text=\"B\" color=\"ff00\"/>"
				+ "<roamingnotification disable=\"true\"><roamingtext>Roaming &amp; &lt;b&gt;!</roamingtext></roamingnotification>"
				+ "<application><midlet MIDlet-Vendor=\"V\" MIDlet-Name=\"N\" MIDlet-X=\"X\" substituteURL=\"http://h/i.jad\"/>"
				+ "</application></shortcut><shortcut type=\"link_text\"><title text=\"W\"/><web href=\"http://h/w?a=1&amp;b=2\"/></shortcut>"
				+ "</shortcuts><deletables><shortcut type=\"link_image\"><img src=\"/x.png\"/><web href=\"http://h/d\"/></shortcut>"
				+ "</deletables><upgrades><upgrade MIDlet-Vendor=\"V\" MIDlet-Name=\"N\" MIDlet-X=\"X\" url=\"http://h/u\"/></upgrades>"
				+ "<teaser id=\"t1\" ttl=\"99\" LOCAL_teaser_appeared=\"12345\" LOCAL_click_count=\"3\">"
				+ "<teaserbody url=\"http://h/t\" action=\"1\" flags=\"1\" position=\"2\"><img src=\"/t.png\"/>"
				+ "<title text=\"TT\" color=\"ff\"/><shortcut type=\"link_text\"><title text=\"S\"/>"
				+ "<application><midlet MIDlet-Vendor=\"V2\" MIDlet-Name=\"N2\" MIDlet-X=\"X2\"/></application></shortcut>"
				+ "</teaserbody></teaser></message>";
		Message first = parse(xml);
		String written = first.toXmlString();
		Message again = parse(written);

		assertEquals(written, again.toXmlString());
		assertEquals(30, again.config.previousInterval);
		assertEquals(1, again.config.sizes.size());
		assertTrue(again.config.umtsHeartbeat.booleanValue());
		Shortcut s = again.getShortcut(0);
		assertEquals(0xff00, s.bodyColor);
		assertEquals(0xff0000, s.textColor);
		assertEquals(1, s.position);
		assertEquals(4, s.clickCount);
		assertTrue(s.flexed && s.fromTeaser && s.roamingDisabled);
		assertEquals("Roaming & <b>!", s.roamingText);
		assertEquals("T & \"U\" <V>", s.text);
		assertEquals("http://h/w?a=1&b=2", again.getShortcut(1).webHref);
		assertEquals("http://h/i.jad", s.target.installUrl);
		assertEquals("http://h/b.png", s.altImageUrl);
		assertEquals(-1, again.getShortcut(1).bodyColor);
		assertEquals(1, again.deletableCount());
		assertEquals("http://h/u", again.getUpgrade(0).updateUrl);
		assertEquals(12345L, again.pendingTeaser.appearedTime);
		assertEquals(3, again.pendingTeaser.clickCount);
		assertEquals(2, again.pendingTeaser.body.position);
		assertEquals("N2", ((ImageKey) again.pendingTeaser.body.pendingTarget.target).name);
	}

	private static Message parse(String xml) throws Exception {
		ConfigHandler handler = new ConfigHandler();
		XmlParsers.create().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
		return handler.message;
	}
}
