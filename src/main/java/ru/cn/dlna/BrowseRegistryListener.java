package ru.cn.dlna;

import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

/**
 * Hands renderers (devices with an AVTransport service) that join or leave the registry to the
 * maintainer; other devices are ignored.
 */
public class BrowseRegistryListener implements RegistryListener {

	private final UpnPDevicesMaintainer maintainer;

	public BrowseRegistryListener(UpnPDevicesMaintainer maintainer) {
		this.maintainer = maintainer;
	}

	@Override
	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
		deviceAdded(device);
	}

	@Override
	public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
		if (isRenderer(device))
			maintainer.DelDevice(device);
	}

	public void deviceAdded(RemoteDevice device) {
		if (isRenderer(device))
			maintainer.AddDevice(device);
	}

	private static boolean isRenderer(RemoteDevice device) {
		return device.findService(new UDAServiceId("AVTransport")) != null;
	}
}
