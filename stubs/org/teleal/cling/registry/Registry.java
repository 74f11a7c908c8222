/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;

/**
 * Stand-in: the devices known on the network, by unique device name, and the listeners told of
 * each one added or removed (removal is a device leaving the network).
 */
public class Registry {
	private final Map<String, RemoteDevice> devices = new LinkedHashMap<String, RemoteDevice>();
	private final List<RegistryListener> listeners = new ArrayList<RegistryListener>();

	public synchronized Collection<Device> getDevices() {
		return new ArrayList<Device>(devices.values());
	}

	public synchronized void addListener(RegistryListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void removeListener(RegistryListener listener) {
		listeners.remove(listener);
	}

	public void addDevice(RemoteDevice device) {
		List<RegistryListener> told;
		synchronized (this) {
			if (devices.containsKey(device.getIdentity().getUdn()))
				return;
			devices.put(device.getIdentity().getUdn(), device);
			told = new ArrayList<RegistryListener>(listeners);
		}
		for (RegistryListener listener : told)
			listener.remoteDeviceAdded(this, device);
	}

	public boolean removeDevice(RemoteDevice device) {
		List<RegistryListener> told;
		synchronized (this) {
			if (devices.remove(device.getIdentity().getUdn()) == null)
				return false;
			told = new ArrayList<RegistryListener>(listeners);
		}
		for (RegistryListener listener : told)
			listener.remoteDeviceRemoved(this, device);
		return true;
	}
}
