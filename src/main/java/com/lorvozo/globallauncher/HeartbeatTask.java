/*
 * Runs on each tick of the timer set up in Controller.startTimer. A tick records the tick time as
 * the last heartbeat, sends a heartbeat when the interval has passed and the network allows it,
 * and clears the live teaser once its ttl has run out. All access goes through Controller's static
 * accessors, and nothing happens until a config has been merged.
 */
package com.lorvozo.globallauncher;

import java.util.TimerTask;

import unnamed.ErrorLog;

public final class HeartbeatTask extends TimerTask {
	private final Controller controller;

	HeartbeatTask(Controller controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		// Every exception is swallowed, because an exception escaping a java.util.Timer task ends
		// the timer thread and would stop all later ticks.
		try {
			if (Controller.getData(controller) == null || Controller.getData(controller).config == null) {
				return;
			}
			
			// A switched-off config drops the pending teaser and skips both the heartbeat and the
			// ttl check.
			if (Controller.getData(controller).config.switchedOff != null && Controller.getData(controller).config.switchedOff) {
				Controller.clearPendingFor(controller);
				return;
			}
			Controller.setLastHeartbeat(controller, System.currentTimeMillis());
			
			sendHeartbeatIfDue();
			
			checkTeaserTtl();
		} catch (Exception ex) {
		}
	}

	private void sendHeartbeatIfDue() {
		if (Controller.heartbeatAllowedFor(controller)) {
			if (Controller.getData(controller).config != null) {
				if (Controller.getData(controller).config.interval > 0) {
					int previousInterval = 0;
					String s;
					if (Controller.getData(controller).config.previousInterval > 0) {
						previousInterval = Controller.getData(controller).config.previousInterval;
						s = "There is a previous heartbeat interval: " + previousInterval + " while new will be " + Controller.getData(controller).config.interval; 
					} else {
						s = "There is no previous heartbeat interval";
					}
					ErrorLog.log(s);
					// After a config change the old interval applies once. With previous 3600 and
					// new 600, the task waits 3600 seconds, then resets previousInterval to 0, and
					// later waits use 600.
					int localInterval = previousInterval > 0 ? previousInterval : Controller.getData(controller).config.interval;
					if ((Controller.getLastHeartbeat(controller) - Controller.getHeartbeatTimes(controller)[0]) > localInterval * 1000) {
						ErrorLog.log("*** Heartheat ***");
						// Refreshes the install states on the live data before that data is
						// posted.
						Controller.checkInstalledFor(controller);
						
						Controller.getDispatcher(controller).postMessage(Controller.getData(controller));
						
						Controller.getHeartbeatTimes(controller)[0] = Controller.getLastHeartbeat(controller);
						if (Controller.getData(controller).config.previousInterval > 0) {
							Controller.getData(controller).config.setPreviousInterval(0);
							Controller.saveDataFor(controller);
						}
					}
				}
			}
		}
	}
	
	private void checkTeaserTtl() {
		if (Controller.getData(controller).pendingTeaser != null) {
			long appearedTime = Controller.getData(controller).pendingTeaser.appearedTime;
			if (appearedTime != 0L) {
				// ttl is in seconds. A teaser whose appearedTime is still 0 never expires here.
				if ((Controller.getLastHeartbeat(controller) - appearedTime) > (Controller.getData(controller).pendingTeaser.ttl * 1000)) {
					Controller.clearPendingFor(controller);
				}
			}
		}
	}
}
