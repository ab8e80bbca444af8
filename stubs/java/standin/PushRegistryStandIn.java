/*
 * STAND-IN for the phone's push registry. MicroEmulator's own lists no connections; this one,
 * registered with MicroEmulator's "--impl standin.PushRegistryStandIn", lists the push
 * connections that the running suite's JAD declares (MIDlet-Push-1, MIDlet-Push-2, ...).
 * Nothing ever arrives on them, and nothing can be registered at run time or looked up.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

public class PushRegistryStandIn implements PushRegistryDelegate, Implementation, ImplementationInitialization {

	public void registerImplementation(Map parameters) {
		ImplFactory.register(PushRegistryDelegate.class, this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	/** The connections of the JAD's MIDlet-Push-n entries */
	public String[] listConnections(boolean available) {
		List connections = new ArrayList();
		String entry;
		for (int n = 1; (entry = MIDletBridge.getAppProperty("MIDlet-Push-" + n)) != null; n++) {
			connections.add(entry.substring(0, (entry + ",").indexOf(',')).trim());
		}
		return (String[]) connections.toArray(new String[connections.size()]);
	}

	public String getMIDlet(String connection) {
		return null;
	}

	public String getFilter(String connection) {
		return null;
	}

	public void registerConnection(String connection, String midlet, String filter) throws ClassNotFoundException {
		throw new ClassNotFoundException("The push registry stand-in takes its connections from the JAD only");
	}

	public boolean unregisterConnection(String connection) {
		return false;
	}

	public long registerAlarm(String midlet, long time) throws ConnectionNotFoundException {
		throw new ConnectionNotFoundException("No alarms in the push registry stand-in");
	}
}
