package ru.cn.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.support.model.TransportState;

import ru.cn.peers.PeersApplication;
import ru.cn.start.Host;

/**
 * Finding TVs: TVs named by the setting reach the maintainer through the bound UPnP service
 * and one leaving the network leaves it; a Play comes back through the subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpTest {

	/** Idles the main looper a while, as the UI would run between background events. */
	static void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}

	private static AndroidUpnpService upnp;

	/** Puts these TVs on the network and binds the UPnP service. */
	static PeersApplication network(String tvs) {
		System.setProperty(ControlPoint.RENDERERS, tvs);
		PeersApplication app = (PeersApplication) RuntimeEnvironment.getApplication();
		upnp = (AndroidUpnpService) Host.bind(app, MyUpnpService.class).onBind(null);
		return app;
	}

	/** Starts the UPnP service with these TVs on the network and waits until all are known. */
	static PeersApplication startWith(String tvs) throws InterruptedException {
		PeersApplication app = network(tvs);
		app.startUPnPService();
		for (int i = 0; i < 250 && app.upnpDevicesMaintainer.deviceCount() < tvs.split(",").length; i++)
			settle();
		return app;
	}

	/** The TV leaves the network. */
	static void leave(TVDevice tv) {
		upnp.getRegistry().removeDevice(tv.avTransportService.getRenderer().getDevice());
	}

	@After
	public void clearTVs() {
		System.clearProperty(ControlPoint.RENDERERS);
	}

	@Test
	public void namedTvIsFoundAndPlayComesBackAsPlaying() throws Exception {
		PeersApplication app = startWith("Living room TV, Kitchen TV");
		final TVDevice tv = app.upnpDevicesMaintainer.getDevice("Living room TV");
		leave(app.upnpDevicesMaintainer.getDevice("Kitchen TV"));
		assertNull(app.upnpDevicesMaintainer.getDevice("Kitchen TV"));
		assertEquals(1, app.upnpDevicesMaintainer.deviceCount());

		tv.SetAVTransportURI("http://127.0.0.1:1/stream?file=a", null, new Runnable() {
			@Override
			public void run() {
				tv.Play();
			}
		});
		for (int i = 0; i < 250 && tv.GetTransportState() != TransportState.PLAYING; i++)
			settle();
		assertEquals(TransportState.PLAYING, tv.GetTransportState());

		// Once the TV has left, its position is no longer asked for.
		leave(tv);
		Thread.sleep(1200);
		int position = tv.getCurrentMediaPosition();
		Thread.sleep(2200);
		assertEquals(position, tv.getCurrentMediaPosition());
	}
}
