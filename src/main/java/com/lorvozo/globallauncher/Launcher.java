/*
 * Entry point of the MIDlet: the constructor creates the one Controller, publishes itself and the
 * controller through static fields, and reads the version that other classes put into request URLs
 * and User-Agent headers. Each startApp refreshes the controller. It also checks the push registry
 * until an autostart connection is found, and shows the device info once when it is. destroyApp
 * hands shutdown to the controller.
 */
package com.lorvozo.globallauncher;

import javax.microedition.io.PushRegistry;
import javax.microedition.midlet.MIDlet;

public class Launcher extends MIDlet {

    public static final String KEY_MIDLET_VERSION = "MIDlet-Version";
    public static final String UAS_PREFIX = "bwb/IL/"; // user agent string prefix
    public static String VERSION = "";

	public static Launcher instance;
    public static Controller controller;

    // 0 = not checked yet, 2 = autostart push found, 1 = autostart handled
    private int autostartState;
    
    public Launcher() {  
    	autostartState = 0;
		instance = this;
        controller = new Controller(this);

        // getAppProperty returns null when the descriptor has no MIDlet-Version entry, so VERSION
        // can end up null.
        VERSION = getAppProperty(KEY_MIDLET_VERSION);
    }

	public void startApp() {
        controller.refresh();

        // The state stays 0 when no autostart entry is found or the lookup throws, so the registry
        // is checked again on every later startApp.
        if (autostartState == 0) {
            try {
                // Passing true lists only the registered connections that have input waiting.
                String[] list = PushRegistry.listConnections(true);

                for (int i = 0; i < list.length; i ++)
                {
                    if (list[i].startsWith("autostart://"))
                    {
                        autostartState = 2;
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }

        if (autostartState == 2) {
        	// Moves to 1 before showing the info, so a later resume does not show it again.
        	autostartState = 1;
        	controller.showDeviceInfo();
        }
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
        controller.exitApp();
    }
	
}
