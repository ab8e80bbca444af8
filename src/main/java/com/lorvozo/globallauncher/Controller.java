/*
 * Coordinates the launcher's screens, its stored message data and the periodic heartbeat. At
 * construction the stored message becomes pending data, and each item's images are read from the
 * store or downloaded through the dispatcher while a counter tracks the downloads still open. When
 * that counter is zero, the pending data is checked, merged into the live data and saved, and the
 * first merge also starts the heartbeat timer. Download callbacks lower the counter and can
 * trigger that merge. Screen commands go through commandAction, and canvas selections go through
 * activateItem, which opens links or apps and saves the data.
 */
package com.lorvozo.globallauncher;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStoreException;

import unnamed.DebugMenu;
import unnamed.DeviceInfo;
import unnamed.DeviceInfoFactory;
import unnamed.ErrorLog;
import unnamed.ImageKey;
import unnamed.ImageStore;
import unnamed.Item;
import unnamed.LastMessageBox;
import unnamed.MainMenu;
import unnamed.MenuItem;
import unnamed.Message;
import unnamed.OptionsForm;
import unnamed.Shortcut;
import unnamed.ShortcutCanvas;
import unnamed.Size;
import unnamed.TaskDispatcher;
import unnamed.Teaser;
import unnamed.TeaserBody;
import unnamed.Triple;

public class Controller implements CommandListener {
	/**
	 * Built in initScreens from the IL-ExitCommandLabel app property, or labelled Back when that
	 * property is absent. It is static, so each new Controller replaces it.
	 */
	public static Command exitCommand;
	public static final Command heartbeatCommand = new Command("Heartbeat", Command.SCREEN, 1);

	private Launcher launcher;
	private Display display;
	private Timer timer;
	private HeartbeatTask heartbeatTask;
	/**
	 * Stays true until startTimer clears it, so mergePendingData creates the timer only once.
	 */
	private boolean timerPending = true;
	
	/**
	 * Holds a shortcut that could not be added because the 25-item limit was reached.
	 * addPendingItem adds it once room is made and then clears it.
	 */
	private Shortcut pendingItem;
	
	private MainMenu mainMenu;
	private ShortcutCanvas mainCanvas;
	private DebugMenu debugMenu;
	private List statusList;
	private OptionsForm settingsForm;
	
	private TaskDispatcher dispatcher;
	
	/**
	 * Holds the live data that is shown and saved. pendingData holds incoming data until its
	 * images are settled, and mergePendingData sets it back to null.
	 */
	public Message data;
	private Message pendingData;
	
	private DeviceInfo deviceInfo;
	/**
	 * Element 0 is the time of the last heartbeat sent. This stays null until loadCounters runs
	 * from startTimer.
	 */
	private long[] heartbeatTimes;
	/**
	 * Set by HeartbeatTask to the time of each timer tick.
	 */
	private long lastHeartbeat;
	/**
	 * Single-element counter read from the store and raised by one on each startTimer. It is
	 * static, so getExecutionCounter needs no instance.
	 */
	private static int[] executionCounter;
	
	/**
	 * Counts the image downloads started by loadImages that onImageDownloaded or onDownloadFailed
	 * have not yet answered.
	 */
	private int pendingLoads;
	/**
	 * True while loadResources is still walking the items. A callback that brings pendingLoads to
	 * zero during that walk therefore does not merge early.
	 */
	private boolean loadingData;
	
	public static final Command resetTeaserCommand = new Command("Reset Teaser", Command.SCREEN, 1);
	public static final Command resetAllCommand = new Command("Reset ALL", Command.SCREEN, 2);
	public static final Command debugConsoleCommand = new Command("Debug console", Command.SCREEN, 2);
	public static final Command statusCommand = new Command("Status", Command.SCREEN, 2);
	public static final Command configurationCommand = new Command("Configuration", Command.SCREEN, 2);
	public static final Command showAlertCommand = new Command("Show alert", Command.SCREEN, 2);
	
	public static final Command loadCurrentCommand = new Command("Load current", Command.SCREEN, 1);
	public static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
	
	/**
	 * initModel may merge at once through loadResources, before initScreens has built the canvas.
	 * That is why repaintCanvas and the appearedTime check in mergePendingData test mainCanvas for
	 * null.
	 */
	public Controller(Launcher launcher) {
		this.launcher = launcher;
		display = Display.getDisplay(launcher);
		initModel();
		initScreens();
	}
	
	private void initModel() {
		data = new Message();
		
		// Load serialized data
		try {
			// If the first load fails, the store is reset and the load is tried once more. If that
			// also fails, the launcher starts with empty data.
			pendingData = ImageStore.load();
			
		} catch(Exception ex) {
			ErrorLog.logError(ex);
			ImageStore.reset();
			try {
				pendingData = ImageStore.load();
				
			} catch(Exception rex) {
				ErrorLog.logError(rex);
				pendingData = new Message();
			}
		}
		
		dispatcher = new TaskDispatcher("SEM W910i", this);
		deviceInfo = DeviceInfoFactory.create();
		loadResources();
	}
	
	private void initScreens() {
		mainMenu = new MainMenu();
		mainMenu.setCommandListener(this);
		
		mainCanvas = new ShortcutCanvas(this);
		exitCommand = launcher.getAppProperty("IL-ExitCommandLabel") != null ? new Command(launcher.getAppProperty("IL-ExitCommandLabel"), Command.BACK, 2) : new Command("Back", Command.BACK, 2);
		mainCanvas.addCommand(exitCommand);
		mainCanvas.setCommandListener(this);
	
		debugMenu = new DebugMenu();
		debugMenu.addCommand(exitCommand);
		debugMenu.addCommand(heartbeatCommand);
		
		debugMenu.addCommand(resetTeaserCommand);
		debugMenu.addCommand(resetAllCommand);
		debugMenu.addCommand(debugConsoleCommand);
		
		debugMenu.addCommand(statusCommand);
		debugMenu.addCommand(configurationCommand);
		debugMenu.addCommand(showAlertCommand);
		
		debugMenu.setCommandListener(this);
		
		// The shared LastMessageBox reports to this controller, and any command from it returns to
		// the canvas.
		LastMessageBox.instance.setCommandListener(this);
		
		// Refilled by fillStatusList each time it is opened from the debug menu.
		statusList = new List("Status", List.IMPLICIT);
		statusList.addCommand(exitCommand);
		statusList.setCommandListener(this);
		
		settingsForm = new OptionsForm();
		settingsForm.addCommand(saveCommand);
		settingsForm.addCommand(loadCurrentCommand);
		settingsForm.addCommand(exitCommand);
		settingsForm.setCommandListener(this);
	}

	
	public void refresh() {
		repaintCanvas();
		showMainCanvas();
	}
	
	/**
	 * Dispatches on the screen first and then on the command. Pairs that match no case do nothing.
	 * For example, Back on the canvas in delete mode (2) removes the teaser target's images,
	 * returns to view mode 0, saves and repaints.
	 */
	public void commandAction(Command c, Displayable s) {
		if (s == mainMenu) {
			if (c == MainMenu.backCommand) {
				return;
			}
		} else if (s == mainCanvas) {
			if (c == exitCommand) {
				// Mode 0 = view, mode 2 = delete
				if (mainCanvas.mode == 0) {
					// In MIDP, setting a null current screen asks the device to move the MIDlet to
					// the background, and the application keeps running.
					display.setCurrent(null);
					
				} else if (mainCanvas.mode == 2) {
					// Leaving delete mode without deleting anything drops the teaser's pending
					// target and asks the dispatcher to delete its downloaded images.
					if (data.pendingTeaser != null && data.pendingTeaser.body != null && data.pendingTeaser.body.pendingTarget != null) {
						removeImages(data.pendingTeaser.body.pendingTarget);
						data.pendingTeaser.body.pendingTarget = null;
					}
					mainCanvas.setMode(0);
					
					saveData();
					
					repaintCanvas();
				}
				return;
			}
		} else if (s == debugMenu) {
			if (c == List.SELECT_COMMAND) {
				// Each row of the debug list maps to the URL at the same index in
				// DebugMenu.menuUrls.
				dispatcher.fetchXml(DebugMenu.menuUrls[debugMenu.getSelectedIndex()], data);

				display.setCurrent(mainCanvas);
				return;
			} else if (c == resetAllCommand) {
				// Resets the store and then exits. exitApp still writes the heartbeat times back.
				resetAll();
				exitApp();
				return;
			} else if (c == resetTeaserCommand) {
				// Clears the teaser in memory only. Unlike dropPending, it neither saves nor
				// removes stale items.
				dismissPending();
				return;
			} else if (c == heartbeatCommand) {
				// Setting the last heartbeat time to zero makes the next timer tick treat the
				// interval as elapsed, so a heartbeat goes out within about 30 seconds. Before the
				// first merge there is no timer yet, and its first tick sends one anyway.
				if (heartbeatTimes != null) {
					heartbeatTimes[0] = 0L;
				}
				display.setCurrent(mainCanvas);
				return;
			} else if (c == debugConsoleCommand) {
				display.setCurrent(LastMessageBox.instance);
				return;
			} else if (c == statusCommand) {
				fillStatusList();
				display.setCurrent(statusList);
				return;
			} else if (c == showAlertCommand) {
				// Shows a fixed long text as message type 0, the type that selectCurrent answers
				// by activating the selected item.
				mainCanvas.showMessage("Vediamo se funziona quest'alert che contiene una stringa piuttosto lunga di testo, che occupa sicuramente molto piu' di una singola riga ed e' necessario che il testo venga suddiviso in un vettore di array", 
						0);
				display.setCurrent(mainCanvas);
				return;
			} else if (c == exitCommand) {
				display.setCurrent(mainCanvas);
				return;
			} else if (c == configurationCommand) {
				display.setCurrent(settingsForm);
				return;
			}
		} else if (s == LastMessageBox.instance) {
			display.setCurrent(mainCanvas);
			return;
		} else if (s == statusList) {
			display.setCurrent(debugMenu);
			return;
		} else if (s == settingsForm) {
			if (c == exitCommand) {
				display.setCurrent(debugMenu);
				return;
			} else if (c == loadCurrentCommand) {
				// Needs data.config, which is set only by a merge that carries a config.
				settingsForm.setUrl(data.config.baseUrl);
				settingsForm.setInterval(data.config.interval);
				
			} else if (c == saveCommand) {
				// Changes only the in-memory config. It reaches the store at the next saveData.
				data.config.baseUrl = settingsForm.getUrl();
				// An empty or non-numeric interval keeps the current one.
				try {
					data.config.interval = Integer.parseInt(settingsForm.getInterval());
				} catch (NumberFormatException ex) {
					ErrorLog.logError(ex);
				}
			}
		}
	}
	
	public void clearFlags() {
		resetItemFlags();
	}
	
	/**
	 * Clears every highlight, then passes text to dispatcher.fetchXml as the address to fetch for
	 * the live data.
	 */
	public void showMessage(String text) {
		resetItemFlags();
		dispatcher.fetchXml(text, data);
	}
	
	/**
	 * Makes the given data pending and sends it down the same load-and-merge path used for the
	 * stored data at start-up.
	 */
	public void setData(Message data) {
		pendingData = data;
		applyPendingData();
	}
	
	/**
	 * An alert text shows a message and stops there: the data is neither merged nor are its
	 * resources loaded. When the config switches the service off, both the incoming teaser and the
	 * current teaser are dropped before the images load.
	 */
	private void applyPendingData() {
		if (pendingData.alertText != null) {
			showMessage(pendingData.alertText);
			return;
		}
		
		if (pendingData.config != null && pendingData.config.switchedOff != null && pendingData.config.switchedOff) {
			pendingData.pendingTeaser = null;
			dropPending();
		
		} else if (pendingData.pendingTeaser != null && data.pendingTeaser != null) {
			data.pendingTeaser.id.equalsIgnoreCase(pendingData.pendingTeaser.id);
		}
		
		if (pendingData.shortcutCount() != 0) {
			ImageStore.saveAll();
		}
		
		loadResources();
	}
	
	/**
	 * Removes stale items before install states are refreshed.
	 */
	public void checkApplications() {
		removeStaleItems();
		checkInstalledApplications();
	}
	
	/**
	 * Updates each shortcut target's install flags from the device, adds the teaser's pending
	 * shortcut once its app appears, and saves the data on every call. The flags move like this: a
	 * target seen installed for the first time gets installed=true. Seen again, it also gets
	 * previouslyInstalled=true. Once it is gone, a target that was installed is marked
	 * previouslyInstalled and gets installed=false.
	 */
	private void checkInstalledApplications() {
		ErrorLog.log("Checking installed applications...");
		boolean dirty = false;
		
		// Cerca se ci sono applicazioni installate
		if (data.shortcuts != null && data.shortcutCount() > 0) {
			for (int i = 0; i < data.shortcutCount(); ++i) {
				Shortcut shortcut = data.getShortcut(i);
				if (shortcut.target != null) {
					// Targets are cast to ImageKey, so a target of another type throws
					// ClassCastException.
					ImageKey target = (ImageKey) shortcut.target;
					if (deviceInfo.isInstalled(target.vendor, target.name)) {
						if (!target.installed) {
							target.installed = true;
						} else {
							target.previouslyInstalled = true;
						}
						
						String version;
						// A null version keeps the one already stored.
						if ((version = deviceInfo.getInstalledVersion(target)) != null) {
							target.version = version;
						}
					} else {
						if (target.installed) {
							target.previouslyInstalled = true;
						}
						target.installed = false;
					}
				}
			}
		}
		
		// Cerca se il target e' ora installato
		if (data.pendingTeaser != null && data.pendingTeaser.body != null && data.pendingTeaser.body.flags == 1 
				&& data.pendingTeaser.body.pendingTarget != null) {
			
			// Only reached for a teaser whose body has flags 1 and a pending target.
			Shortcut pendingShortcutItem = data.pendingTeaser.body.pendingTarget;
			if (pendingShortcutItem.target != null) {
				ImageKey pendingShortcutTarget = (ImageKey) pendingShortcutItem.target;
				
				if (deviceInfo.isInstalled(pendingShortcutTarget)) {	
					// A non-selectable item is placed now. If it is already in the list,
					// insertShortcut gets its current index. Otherwise it is appended, unless the
					// shortcuts and deletables together already hold 25.
					if (!pendingShortcutItem.selectable) {
						int pendingShortcutAtIndex = data.indexOfShortcut(pendingShortcutItem);
						if (pendingShortcutAtIndex == -1) {
							// The shortcut list holds at most 25 items
							int ncount = data.shortcutCount() + data.deletableCount();
							// For example, 20 shortcuts plus 5 deletables make 25, so the item
							// waits in pendingItem while the limit message is shown.
							if (ncount == 25) {
								pendingItem = pendingShortcutItem;
								showShortcutLimit();
								
							} else {
								addPendingItem();
							}
						} else {
							data.insertShortcut(pendingShortcutItem, pendingShortcutAtIndex);
						}
						
						dirty = true;
					}
					
					// Once its app is installed, the teaser is cleared if it is highlighted or if
					// its target was not previously installed.
					if (data.pendingTeaser.highlight != 0 || !pendingShortcutItem.target.previouslyInstalled) {
						data.pendingTeaser  = null;
						dirty = true;
					}
				}
			}
		}
		
		if (dirty) {
			mainCanvas.updateLayout();
		}
		
		// Runs on every call, whether or not anything changed.
		try {
			ImageStore.saveMessage(data);
			
		} catch (RecordStoreException ex) {
			ErrorLog.logError(ex);
		}
	}
	
	/**
	 * Requests images for the teaser body, its pending target, each shortcut and each deletable in
	 * pendingData. Images found locally are decoded at once, and the others raise pendingLoads. If
	 * nothing is outstanding at the end, the merge runs here; otherwise the last download callback
	 * runs it.
	 */
	private void loadResources() {
		ErrorLog.log("Loading resources for new data");
		loadingData = true;
		
		if (pendingData.pendingTeaser != null && pendingData.pendingTeaser.body != null) {
			loadImages(pendingData.pendingTeaser.body);
			if (pendingData.pendingTeaser.body.pendingTarget != null) {
				loadImages(pendingData.pendingTeaser.body.pendingTarget);
			}
		}
		
		for (int i = 0; i < pendingData.shortcutCount(); ++i) {
			loadImages(pendingData.getShortcut(i));
		}
		
		for (int i = 0; i < pendingData.deletableCount(); ++i) {
			loadImages(pendingData.deletable(i));
		}
		
		loadingData = false;
		
		if (pendingLoads == 0) {
			ErrorLog.log("We can merge data immediately");
			mergePendingData();
		}
	}
	
	private void loadImages(Item item) {
		if (item.imageUrl != null && item.image == null) {
			if (item.imageUrl.startsWith("http://")) {
				byte[] imageData = null;
				try {
					imageData = ImageStore.loadBytes(item.imageUrl);
				} catch (IOException e) {
					ErrorLog.logError(e);
				} catch (RecordStoreException e) {
					ErrorLog.logError(e);
				}
				
				if (imageData == null) {
					ErrorLog.log("Immagine non presente: " + item.imageUrl);
					// The merge waits until pendingLoads, raised here, falls back to zero through
					// the download callbacks.
					dispatcher.fetchBytes(data, item, item.imageUrl);
					incrementCounter();
				} else {
					item.image = Image.createImage(imageData, 0, imageData.length);
				}
			} else {
				try {
					item.image = ImageStore.loadImage(item.imageUrl);
				} catch (IOException ioe) {
					ErrorLog.logError(ioe);
				}
			}
		}
		
		if (item.altImageUrl != null && item.altImage == null) {
			if (item.altImageUrl.startsWith("http://")) {
				byte[] imageData = null;
				try {
					imageData = ImageStore.loadBytes(item.altImageUrl);
				} catch (IOException e) {
					ErrorLog.logError(e);
				} catch (RecordStoreException e) {
					ErrorLog.logError(e);
				}
				
				if (imageData != null) {
					item.altImage = Image.createImage(imageData, 0, imageData.length);
				} else {
					dispatcher.fetchBytes(data, item, item.altImageUrl);
					incrementCounter();
				}
			} else {
				try {
					item.altImage = ImageStore.loadImage(item.altImageUrl);
				} catch (IOException ioe) {
					ErrorLog.logError(ioe);
				}
			}
		}
	}
	
	/**
	 * These are synchronized because download callbacks can arrive on another thread. The
	 * pendingLoads checks in the callers are not synchronized, so two threads may both start a
	 * merge; mergePendingData is synchronized, and the second finds nothing left to merge.
	 */
	private synchronized void incrementCounter() {
		++pendingLoads;
		ErrorLog.log("Counter: " + pendingLoads);
	}
	
	private synchronized void decrementCounter() {
		--pendingLoads;
		ErrorLog.log("Counter: " + pendingLoads);
	}
	
	
	/**
	 * The URL decides which slot gets the image: imageUrl is tried first, then altImageUrl. A URL
	 * that matches neither still stores its bytes and lowers the count. The bytes are stored under
	 * their URL, the key loadImages later passes to loadBytes.
	 */
	public void onImageDownloaded(Item item, String url, byte[] data) {
		ErrorLog.log("Image downloaded: " + url);
		if (item.imageUrl != null && item.imageUrl.equals(url)) {
			item.image = Image.createImage(data, 0, data.length);
		} else if (item.altImageUrl != null && item.altImageUrl.equals(url)) {
			item.altImage = Image.createImage(data, 0, data.length);
		}
		
		try {
			ImageStore.storeImage(url, data);
			
		} catch (RecordStoreException ex) {
			ErrorLog.logError(ex);
		} catch (IOException ex) {
			ErrorLog.logError(ex);
		}
		
		decrementCounter();
		
		// Request merge data
		if (pendingLoads == 0 && !loadingData) {
			mergePendingData();
		}
	}
	
	/**
	 * A failure lowers the count and, as the last outstanding load, triggers the merge, which
	 * drops the items whose image failed.
	 */
	public void onDownloadFailed() {
		decrementCounter();
		
		if (pendingLoads == 0 && !loadingData) {
			mergePendingData();
		}
	}

	/**
	 * A plain selection counts as a simple touch, so a shortcut with info text only shows that
	 * text.
	 */
	public void selectItem(int selectedIndex) {
		activateItem(selectedIndex, true);
	}
	
	/**
	 * An index of -1 selects the teaser. In view mode a simple touch on a shortcut with info text
	 * shows that text. A confirmed selection opens the web link, the update URL, the installed
	 * app, or the target's install URL. The data is saved on every call.
	 */
	public void activateItem(int selectedIndex, boolean simpleTouch) {
		if (mainCanvas.mode == 0) {
			if (selectedIndex == -1 && data.pendingTeaser != null) {
				data.pendingTeaser.recordClick();
				TeaserBody body = data.pendingTeaser.body;

				Shortcut pendingTarget = body.pendingTarget;
				// Action 0 opens the body URL and then adds the pending shortcut if it is not yet
				// selectable. Action 1 only opens the URL. Any other action only records the
				// click.
				if (body.action == 0) {
					try {
						launcher.platformRequest(data.pendingTeaser.body.url);
					} catch (Exception e) {
						ErrorLog.logError(e);
					}
					
					// Uses the same 25-item limit as checkInstalledApplications: at the limit the
					// target waits in pendingItem; otherwise addPendingItem adds a shortcut.
					if (pendingTarget != null && !pendingTarget.selectable) {
						int ncount = data.shortcutCount() + data.deletableCount();
						if (ncount == 25) {
							pendingItem = pendingTarget;
							showShortcutLimit();
							
						} else {
							addPendingItem();
						}
					}
					repaintCanvas();
					
				} else if (body.action == 1) {
					try {
						launcher.platformRequest(data.pendingTeaser.body.url);
					} catch (Exception e) {
						ErrorLog.logError(e);
					}
				}
			} else if (selectedIndex >= 0) {
				Shortcut shortcut = data.getShortcut(selectedIndex);
				shortcut.countClick();
				
				// A simple touch on a shortcut with info text only shows that text. selectCurrent
				// later calls this method with simpleTouch false to launch.
				if (simpleTouch && !shortcut.noInfo && shortcut.text != null) {
					mainCanvas.showMessage(shortcut.text, 0);
				} else {
					// A web link takes priority over any application target.
					if (shortcut.webHref != null) {
						try {
							ErrorLog.log("platform request URL : " + shortcut.webHref);
							launcher.platformRequest(shortcut.webHref);
						} catch (ConnectionNotFoundException ex) {
							ErrorLog.logError(ex);
						}
					} else {
						ImageKey target = (ImageKey) shortcut.target;
						ErrorLog.log("Esegue l'applicazione : " + shortcut.text + " (" + target.installUrl + ")");
						
						// For an installed app with an update URL, that URL is opened once. The
						// finally block clears the URL even if the request fails, so the next
						// selection launches the app.
						if (deviceInfo.isInstalled(target.vendor, target.name)) {
							if (target.updateUrl != null) {
								try {
									launcher.platformRequest(target.updateUrl);
									
								} catch (ConnectionNotFoundException e) {
									ErrorLog.logError(e);
									
								} finally {
									// Reset to null update value
									target.updateUrl = null;
								}
							} else {
								deviceInfo.launchApp(target.vendor, target.name);
							}
						} else {
							try {
								// For a target that is not installed, its install URL is
								// passed to platformRequest.
								launcher.platformRequest(target.installUrl);
								
							} catch (ConnectionNotFoundException e) {
								ErrorLog.logError(e);
							}
						}
					}
				}
			}
		} else if (mainCanvas.mode == 2) {
			ErrorLog.log("MODE_DELETE - Deleting item: " + selectedIndex);
			// Flexed shortcuts cannot be deleted. Deleting one frees a place, which addPendingItem
			// then fills.
			if (selectedIndex >= 0 && !data.getShortcut(selectedIndex).flexed) {
				ErrorLog.log("Changing mode view");
				mainCanvas.setMode(0);
				data.deleteShortcut(selectedIndex);
				addPendingItem();
				repaintCanvas();
			}
		}

		ErrorLog.log("Serializing data");
		// Runs after every selection, so the click counts on the teaser and the shortcuts are
		// kept.
		saveData();
	}
	
	private void repaintCanvas() {
		if (mainCanvas != null) {
			mainCanvas.updateLayout();
			mainCanvas.repaint();
		}
	}
	
	public void showDebugMenu() {
		display.setCurrent(debugMenu);
	}
	
	/**
	 * Static, so it needs no controller. Errors from the reset are only logged.
	 */
	public static void resetAll() {
		try {
			ImageStore.reset();
		} catch (Exception rex) {
			ErrorLog.logError(rex);
		}
	}
	
	/**
	 * Merges pendingData into the live data. Invalid items are dropped, and shortcuts and upgrades
	 * replace the live ones. Upgrade URLs are copied onto matching targets, the teaser and config
	 * are applied, and the result is saved before pendingData is cleared. The first run also
	 * starts the heartbeat timer, even when there is nothing to merge.
	 */
	private synchronized void mergePendingData() {
		boolean dirty = false;
		
		if (pendingData != null) {
			ErrorLog.log("Merging...");
			verifyPendingData();
			
			// The list and the upgrades are replaced only when the new data brings shortcuts, so
			// an empty list keeps the live one.
			if (pendingData.shortcutCount() != 0) {
				data.clearShortcuts();
				data.setShortcuts(pendingData.shortcuts);
				dirty = true;
				
				data.upgrades = pendingData.upgrades;
			}
			
			// Each upgrade is compared with each live target through ImageKey.equals, and each
			// match receives its update URL.
			if (pendingData.upgradeCount() != 0) {
				ErrorLog.log("C'e un appupgrade");
				for (int i = 0; i < pendingData.upgradeCount(); ++i) {
					Triple pendingUpgrade = pendingData.getUpgrade(i);
					for (int index = 0; index < data.shortcutCount(); ++index) {
						if (data.getShortcut(index).target != null) {
							ImageKey target = (ImageKey) data.getShortcut(index).target;
							
							ErrorLog.log("Found application " + target.vendor + " " + target.name + " " + target.variant );
							if (target.equals(pendingUpgrade)) {
								ErrorLog.log("Found an update URL");
								target.updateUrl = pendingUpgrade.updateUrl;
							}
						}
					}
				}
			}
			
			// Only teasers with action 0 and flags 0 are used, and only when no teaser is live or
			// the ids match ignoring case. A positive ttl installs the new teaser. A ttl of zero
			// or less instead restores the live teaser's pending target, or drops the live teaser.
			if (pendingData.pendingTeaser != null && pendingData.pendingTeaser.action == 0 && pendingData.pendingTeaser.flags == 0) {
				if (data.pendingTeaser == null || data.pendingTeaser.id.equalsIgnoreCase(pendingData.pendingTeaser.id)) {
					if (pendingData.pendingTeaser.ttl > 0) {
						data.pendingTeaser = pendingData.pendingTeaser;
						if (data.pendingTeaser.body != null && data.pendingTeaser.body.pendingTarget != null) {
							if (data.pendingTeaser.body.flags == 1) {
								Shortcut pendingShortcutItem = data.pendingTeaser.body.pendingTarget;
								// A target the device already has counts as both installed and
								// previously installed.
								if (deviceInfo.isInstalled((ImageKey) pendingShortcutItem.target)) {
									pendingShortcutItem.target.previouslyInstalled = true;
									pendingShortcutItem.target.installed = true;
								}
								
								int pendingShortcutAtIndex = data.indexOfShortcut(pendingShortcutItem);
								// A shortcut already in the list goes back at its index. A new one
								// is added only if it is selectable or installed, subject to the
								// 25-item limit.
								if (pendingShortcutAtIndex != -1) {
									data.insertShortcut(pendingShortcutItem, pendingShortcutAtIndex);
								} else if (data.pendingTeaser.body.pendingTarget.selectable || pendingShortcutItem.target.installed) {
									// The shortcut list holds at most 25 items
									int ncount = data.shortcutCount() + data.deletableCount();
									if (ncount == 25) {
										pendingItem = pendingShortcutItem;
										showShortcutLimit();
										
									} else {
										addPendingItem();
									}
								}
							}
						}
						// The ttl countdown starts when the teaser is first merged while the
						// canvas is shown. Until then appearedTime stays 0.
						if (mainCanvas != null && mainCanvas.isShown() && data.pendingTeaser.appearedTime == 0L) {
							data.pendingTeaser.appearedTime = System.currentTimeMillis();
						}
						dirty = true;
					} else {
						if (data.pendingTeaser != null && data.pendingTeaser.body != null && data.pendingTeaser.body.pendingTarget != null && data.pendingTeaser.body.flags == 0) {
							Shortcut pendingShortcutItem = data.pendingTeaser.body.pendingTarget;
							
							// A pending target found among the deletables is inserted into the
							// shortcuts at the index it had among the deletables.
							int pendingShortcutTargetAtIndex = data.indexOfDeletable(pendingShortcutItem);
							if (pendingShortcutTargetAtIndex != -1) {
								data.insertShortcut(pendingShortcutItem, pendingShortcutTargetAtIndex);
								
							} else if (data.pendingTeaser.body.pendingTarget.selectable) {
								int ncount = data.shortcutCount() + data.deletableCount();
								if (ncount == 25) {
									pendingItem = pendingShortcutItem;
									showShortcutLimit();
									
								} else {
									addPendingItem();
								}
							}
						} else {
							dropPending();
						}
					}
				}
			}
			
			if (pendingData.config != null) {
				// The old interval is passed to setPreviousInterval, which HeartbeatTask reads to
				// wait out the old period once more.
				int oldInterval = 0;
				if (data.config != null) {
					oldInterval = data.config.interval;
				}
				
				data.config = pendingData.config;
				
				if (oldInterval > 0) {
					data.config.setPreviousInterval(oldInterval);
				}
				
				ErrorLog.log("New heartbeat retry interval is: " + data.config.retryDelay);
				// A switched-off config that has a pendingUrl passes the data to
				// dispatcher.disableUrl.
				if (data.config.switchedOff != null && data.config.switchedOff) {
					if (data.config.pendingUrl != null) {
						dispatcher.disableUrl(data);
					}
				}
			} else {
				ErrorLog.log("Non c'e' una nuova configurazione");
			}
			
			// remove pending data
			saveData();
			
			// Cleared after saving, so a later call without new data only handles the timer.
			pendingData = null;
			
			if (dirty) {
				repaintCanvas();
			}
			
		}
		
		// Runs only once, because startTimer clears timerPending.
		if (timerPending) {
			startTimer();
			repaintCanvas();
		}
	}
	
	/**
	 * The device counts as roaming when its MCC or MNC differs from the home values in the config.
	 * With no config it counts as home.
	 */
	private boolean isRoaming() {
		if (data.config != null) {
			return data.config.homeMcc != deviceInfo.getMcc() 
				|| data.config.homeMnc != deviceInfo.getMnc();
		}
		
		return false;
	}
	
	/**
	 * At home a heartbeat is always allowed, and a true isRoaming guarantees a config is present.
	 * When roaming, a heartbeat is allowed on UMTS or GSM if the matching config flag is set, or
	 * if the current MCC/MNC pair appears in config.sizes. For example, home 222/10 and a device
	 * on 208/01 over GSM, with gsmHeartbeat false and no 208/01 entry, gives false.
	 */
	private boolean isHeartbeatAllowed() {
		if (isRoaming()) {
			int mcc = deviceInfo.getMcc();
			int mnc = deviceInfo.getMnc();
			
			if (data.config.umtsHeartbeat != null && data.config.umtsHeartbeat && deviceInfo.getNetworkType() == DeviceInfo.UMTS) {
				return true;
				
			} else if (data.config.gsmHeartbeat != null && data.config.gsmHeartbeat && deviceInfo.getNetworkType() == DeviceInfo.GSM) {
				return true;
			}
			
			Vector sizes = data.config.sizes;
			if (sizes.size() != 0) {
				Size filter = null;
				for (int i = 0; i < sizes.size(); ++i) {
					filter = (Size) sizes.elementAt(i);
					if (filter.mcc == mcc && filter.mnc == mnc) {
						return true;
					}
				}
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * True whenever a teaser is live, whatever its body or target.
	 */
	public boolean hasPendingShortcut() {
		if (data.pendingTeaser != null) {
			return true;
		}
		return false;
	}
	
	private void launchAndExit(MenuItem menuItem) {
		try {
			launcher.platformRequest(menuItem.url);
		} catch (ConnectionNotFoundException e) {
			ErrorLog.logError(e);
		} finally {
			// Destroys the MIDlet even if the request fails.
			launcher.notifyDestroyed(); // MIDlet disposed!
		}
	}
		
	/**
	 * Reads both counters from the store, and a missing record starts at zero. The execution
	 * counter is raised and written back on each call. A store error can leave heartbeatTimes
	 * null.
	 */
	private void loadCounters() {
		try {
			heartbeatTimes = ImageStore.loadHeartbeatTimes();
			if (heartbeatTimes == null) {
				heartbeatTimes = new long[1];
				heartbeatTimes[0] = 0L;
			}
				
		} catch (IOException e) {
			ErrorLog.logError(e);
		} catch (RecordStoreException e) {
			ErrorLog.logError(e);
		}
	
		try {
			executionCounter = ImageStore.loadExecutionCounter();
			if (executionCounter != null) {
				ErrorLog.log("Execution counter: " + executionCounter[0]);
			}
			if (executionCounter == null) {
				executionCounter = new int[1]; // Size = 1
				executionCounter[0] = 0;
			}

			++executionCounter[0];
			ImageStore.saveExecutionCounter(executionCounter);

			ErrorLog.log("Execution counter: " + executionCounter[0]);
				
		} catch (IOException ioe) {
			ErrorLog.logError(ioe);
		} catch (RecordStoreException rse) {
			ErrorLog.logError(rse);
		}
	}
	
	private void saveHeartbeatTimes() {
		try {
			ImageStore.saveHeartbeatTimes(heartbeatTimes);
		} catch (IOException e) {
			ErrorLog.logError(e);
		} catch (RecordStoreException e) {
			ErrorLog.logError(e);
		}
	}
	
	/**
	 * The heartbeat times are written before the timer stops, so the next run measures its
	 * interval from the last heartbeat sent.
	 */
	public void exitApp() {
		saveHeartbeatTimes();
		// timer is null until the first merge.
		if (timer != null) {
			timer.cancel();
		}
		launcher.notifyDestroyed();
	}
	
	/**
	 * Drops every item whose image could not be loaded, and a teaser without a body. The index
	 * is stepped back after each removal so the next element is not skipped.
	 */
	private void verifyPendingData() {
		if (pendingData.pendingTeaser != null) {
			if (pendingData.pendingTeaser.body == null || !isValidItem(pendingData.pendingTeaser.body)) {
				pendingData.pendingTeaser = null;
			} else if (pendingData.pendingTeaser.body.pendingTarget != null) {
				if (!isValidItem(pendingData.pendingTeaser.body.pendingTarget)) {
					pendingData.pendingTeaser.body.pendingTarget = null;
				}
			}
		}
		
		ErrorLog.log("Pre-verify " + pendingData.shortcutCount());
		if (pendingData.shortcutCount() > 0) {
			for (int i = 0; i < pendingData.shortcutCount(); ++i) {
				if (!isValidItem(pendingData.getShortcut(i))) {
					ErrorLog.log("Rimozione: " + pendingData.getShortcut(i).text);
					pendingData.removeShortcutAt(i--);
				}
			}
		}
		
		ErrorLog.log("Post-verify" + pendingData.shortcutCount());
	}
	
	/**
	 * An item is valid when each image URL it names has a loaded image. An item with no URLs is
	 * valid.
	 */
	private static boolean isValidItem(Item item) {
		ErrorLog.log("Validazione: " + item.text);
		if (item.imageUrl != null && item.image == null) {
			ErrorLog.log("Item non valido: " + item.imageUrl);
			return false;
		}
		if (item.altImageUrl != null && item.altImage == null) {
			ErrorLog.log("Item non valido: " + item.altImageUrl);
			return false;
		}
		return true;
	}
	
	/**
	 * Null until startTimer has run loadCounters.
	 */
	public static int[] getExecutionCounter() {
		return executionCounter;
	}
	
	/**
	 * Loads the counters before scheduling, so heartbeatTimes is set when the first tick comes one
	 * second later. After that the task runs every 30 seconds at a fixed rate.
	 */
	private void startTimer() {
		loadCounters();
		
		timer = new Timer();
		heartbeatTask = new HeartbeatTask(this);
		timer.scheduleAtFixedRate(heartbeatTask, 1000L, 30 * 1000L);
		timerPending = false;
	}
	
	public void showMainCanvas() {
		display.setCurrent(mainCanvas);
	}
	
	public void showDeviceInfo() {
		deviceInfo.showInfo(display);
	}
	
	/**
	 * Rebuilt from scratch on each call. The device values and the roaming and heartbeat checks
	 * are always listed.
	 */
	private void fillStatusList() {
		statusList.deleteAll();
		
		// No config before the first merge: its lines are left out.
		if (data.config != null) {
			statusList.append("HB interval: " + Integer.toString(data.config.interval), null);
			statusList.append("HB retries: " + Integer.toString(data.config.maxRetries), null);
			statusList.append("HB ret-inter: " + Integer.toString(data.config.retryDelay), null);
			statusList.append("---", null);
			
			statusList.append("Home MNC: " + Integer.toString(data.config.homeMnc), null);
			statusList.append("Home MCC: " + Integer.toString(data.config.homeMcc), null);
		}
		statusList.append("MNC: " + Integer.toString(deviceInfo.getMnc()), null);
		statusList.append("MCC: " + Integer.toString(deviceInfo.getMcc()), null);
		statusList.append("Roaming: " + isRoaming(), null);
		statusList.append("HeartBeat: " + isHeartbeatAllowed(), null);
	}

	private void dismissPending() {
		data.pendingTeaser  = null;
		repaintCanvas();
	}
	
	/**
	 * Does nothing when no teaser is live. Otherwise it clears the teaser, and removeStaleItems
	 * then drops teaser shortcuts that were kept only as its pending item before saving and
	 * repainting.
	 */
	private void dropPending() {
		if (data.pendingTeaser != null) {
			data.pendingTeaser = null;
			removeStaleItems();
			saveData();
			repaintCanvas();
		}
	}
	
	private void removeImages(Item item) {
		try {
			if (item.imageUrl != null && item.imageUrl.startsWith("http://")) {
				dispatcher.deleteImage(item.imageUrl);
			}
		} catch (Exception ex) {
			ErrorLog.logError(ex);
		}
		
		try {
			if (item.altImageUrl != null && item.altImageUrl.startsWith("http://")) {
				dispatcher.deleteImage(item.altImageUrl);
			}
		} catch (Exception ex) {
			ErrorLog.logError(ex);
		}
	}
	
	/**
	 * Store errors are only logged, and the in-memory data is kept.
	 */
	private void saveData() {
		try {
			ImageStore.saveMessage(data);
		} catch (RecordStoreException e) {
			ErrorLog.logError(e);
		}
	}
	
	/**
	 * Visible shortcuts whose target is gone are removed. Teaser shortcuts survive while their app
	 * is installed, or while they are the teaser's pending item. Non-selectable teaser items with
	 * an install URL also survive if they were once installed. Non-teaser items move to the deletable
	 * stack instead. Deletables whose app is installed again are restored to the list.
	 */
	private void removeStaleItems() {
		boolean dirty = false;
		if (data.shortcutCount() > 0) {
			// Steps the index back after each removal, and reads the size on each pass as the list
			// shrinks.
			for (int i = 0; i < data.shortcuts.size(); ++i) {
				Shortcut shortcut = data.getShortcut(i);
				// Hidden shortcuts and shortcuts without a target are never removed here.
				if (shortcut.visible && shortcut.target != null) {
					if (shortcut.selectable) {
						if (!shortcut.fromTeaser || deviceInfo.isInstalled((ImageKey) shortcut.target) || isPendingItem(shortcut)) {
							continue;
						}
					} else {
						if (shortcut.fromTeaser) {
							if (shortcut.target.installUrl == null) {
								if  (deviceInfo.isInstalled((ImageKey) shortcut.target) || isPendingItem(shortcut)) {
									continue;
								}
							} else {
								if (shortcut.target.previouslyInstalled || deviceInfo.isInstalled((ImageKey) shortcut.target) || isPendingItem(shortcut)) {
									continue;
								}
							}
						} else {
							if (deviceInfo.isInstalled((ImageKey) shortcut.target)) {
								continue;
							}
							// bring to deletable stack
							data.moveToDeletable(shortcut);
						}
					}
					// Reached by every visible, targeted shortcut not kept above, including
					// non-teaser ones just passed to moveToDeletable.
					data.removeShortcutAt(i--);
					dirty = true;
				}
			}
		}
		
		if (data.deletableCount() > 0) {
			ErrorLog.log("Number of deletables: " + data.deletableCount());
			// restore item if was from deletable but now app is installed
			for (int i = 0; i < data.deletableCount(); ++i) {
				Shortcut shortcut = data.deletable(i);
				// Restored deletables are appended at the end of the list, without the 25-item
				// check.
				if (shortcut.target != null && deviceInfo.isInstalled((ImageKey) shortcut.target)) {
					data.addShortcut(shortcut);
					data.removeDeletableAt(i--);
					dirty = true;
				}
			}
		}
		
		if (dirty) {
			saveData();
			repaintCanvas();
		}
	}
	
	private boolean isPendingItem(Shortcut shortcut) {
		if (data.pendingTeaser != null) {
			Teaser teaser = data.pendingTeaser;
			if (teaser.body != null && teaser.body.pendingTarget != null) {
				// Identity with the teaser's pending target is checked first.
				if (teaser.body.pendingTarget == shortcut) {
					return true;
				} else if (teaser.body.pendingTarget.target != null && shortcut.target != null) {
					// Matching by install URL counts a copy of the teaser's shortcut as pending
					// too. A shortcut without an install URL matches none.
					String installUrl = shortcut.target.installUrl;
					if (installUrl != null && installUrl.equals(teaser.body.pendingTarget.target.installUrl)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Confirms what the canvas shows. After a type 0 message, the selected item is activated as a
	 * full selection, so it launches rather than showing its info again. After the type 1 limit
	 * message, delete mode starts so that a shortcut can be removed to make room.
	 */
	public void selectCurrent() {
		mainCanvas.hideMessage();
		if (mainCanvas.messageType == 0) {
			activateItem(mainCanvas.selectedIndex, false);
			
		} else if (mainCanvas.messageType == 1) {
			mainCanvas.setMode(2);
		}
	}
	
	/**
	 * A teaser highlight of 0 matters in checkInstalledApplications, where it decides together
	 * with previouslyInstalled whether the teaser is cleared.
	 */
	private void resetItemFlags() {
		if (data.pendingTeaser != null) {
			data.pendingTeaser.highlight = 0;
		}
		if (data.shortcutCount() != 0) {
			for (int i = 0; i < data.shortcutCount(); ++i) {
				data.getShortcut(i).highlight = 0;
			}
		}
	}
	
	private void showShortcutLimit() {
		mainCanvas.showMessage("You have reached the maximum number of shortcuts allowed. Please, delete one or press back to skip", 1);
	}
	
	/**
	 * A waiting pendingItem is added first and then cleared. Otherwise the teaser's pending target
	 * is made visible and added, which needs a live teaser with a body and a pending target.
	 */
	private void addPendingItem() {
		if (pendingItem != null) {
			pendingItem.visible = true;
			data.addShortcut(pendingItem);
			pendingItem = null;
			return;
		}
		data.pendingTeaser.body.pendingTarget.visible = true;
		data.addShortcut(data.pendingTeaser.body.pendingTarget);
	}

	/**
	 * These static accessors give HeartbeatTask access to the controller's private state and
	 * methods.
	 */
	public static Message getData(Controller controller) {
		return controller.data;
	}
	
	public static long setLastHeartbeat(Controller controller, long l) {
		return controller.lastHeartbeat = l;
	}
	
	public static void clearPendingFor(Controller controller) {
		controller.dropPending();
	}
	
	public static boolean heartbeatAllowedFor(Controller controller) {
		return controller.isHeartbeatAllowed();
	}
	
	public static long getLastHeartbeat(Controller controller) {
		return controller.lastHeartbeat;
	}
	
	public static long[] getHeartbeatTimes(Controller controller) {
		return controller.heartbeatTimes;
	}
	
	public static void checkInstalledFor(Controller controller) {
		controller.checkInstalledApplications();
	}
	
	public static TaskDispatcher getDispatcher(Controller controller) {
		return controller.dispatcher;
	}
	
	public static void saveDataFor(Controller controller) {
		controller.saveData();
	}
}
