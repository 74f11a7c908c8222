/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/**
 * Stand-in for the UPnP stack: one registry of known devices and a control point over it.
 */
public class UpnpServiceImpl {
	private final Registry registry = new Registry();
	private final ControlPoint controlPoint = new ControlPoint(registry);

	public Registry getRegistry() {
		return registry;
	}

	public ControlPoint getControlPoint() {
		return controlPoint;
	}
}
