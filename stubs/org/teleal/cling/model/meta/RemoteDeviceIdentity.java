/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.model.meta;

/**
 * Stand-in: a remote device's unique device name.
 */
public class RemoteDeviceIdentity {
	private final String udn;

	public RemoteDeviceIdentity(String udn) {
		this.udn = udn;
	}

	public String getUdn() {
		return udn;
	}
}
