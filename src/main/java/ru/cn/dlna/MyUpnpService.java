/*
 * Creates one UpnpServiceImpl in onCreate and exposes its registry and control point through a
 * local binder. Clients bind to the service and cast the returned binder to AndroidUpnpService.
 */
package ru.cn.dlna;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/**
 * Bound service that runs the UPnP stack for the process; its binder is the AndroidUpnpService
 * that UpnPDevicesMaintainer uses.
 */
public class MyUpnpService extends Service {

	private UpnpServiceImpl upnpService;

	private final IBinder binder = new LocalBinder();

	/**
	 * Each getter reads upnpService at call time, so it works only after onCreate has run.
	 */
	private class LocalBinder extends Binder implements AndroidUpnpService {
		@Override
		public Registry getRegistry() {
			return upnpService.getRegistry();
		}

		@Override
		public ControlPoint getControlPoint() {
			return upnpService.getControlPoint();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		upnpService = new UpnpServiceImpl();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
