/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.standin.Renderer;

/**
 * Stand-in: a device found on the network, here a stand-in renderer with its AVTransport and
 * RenderingControl services.
 */
public class RemoteDevice extends Device<RemoteDeviceIdentity, RemoteDevice, RemoteService> {
	private final RemoteDeviceIdentity identity;
	private final DeviceDetails details;
	private final RemoteService[] services;

	public RemoteDevice(String udn, String friendlyName, Renderer renderer) {
		identity = new RemoteDeviceIdentity(udn);
		details = new DeviceDetails(friendlyName);
		services = new RemoteService[] {
				new RemoteService(new UDAServiceId("AVTransport"), renderer),
				new RemoteService(new UDAServiceId("RenderingControl"), renderer) };
	}

	@Override
	public RemoteDeviceIdentity getIdentity() {
		return identity;
	}

	@Override
	public DeviceDetails getDetails() {
		return details;
	}

	@Override
	public String getDisplayString() {
		return details.getFriendlyName() + " " + identity.getUdn();
	}

	/** The device's service with this id, or null. */
	public RemoteService findService(UDAServiceId serviceId) {
		for (RemoteService service : services) {
			if (service.getServiceId().equals(serviceId))
				return service;
		}
		return null;
	}
}
