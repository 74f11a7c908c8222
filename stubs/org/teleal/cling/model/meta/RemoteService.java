/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.standin.Renderer;

/**
 * Stand-in: a service of a remote device; its actions and events are the stand-in renderer's.
 */
public class RemoteService {
	private final UDAServiceId serviceId;
	private final Renderer renderer;

	public RemoteService(UDAServiceId serviceId, Renderer renderer) {
		this.serviceId = serviceId;
		this.renderer = renderer;
	}

	public UDAServiceId getServiceId() {
		return serviceId;
	}

	public Renderer getRenderer() {
		return renderer;
	}
}
