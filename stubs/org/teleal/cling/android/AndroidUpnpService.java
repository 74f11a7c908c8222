/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.android;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/**
 * Stand-in: what a bound UPnP service hands its clients.
 */
public interface AndroidUpnpService {
	Registry getRegistry();

	ControlPoint getControlPoint();
}
