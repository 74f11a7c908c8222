/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.model.meta;

/**
 * Stand-in: a device in the registry.
 */
public abstract class Device<DI, D, S> {
	public abstract DI getIdentity();

	public abstract DeviceDetails getDetails();

	public abstract String getDisplayString();
}
