/*
 * Holds state shared by the activities: the Pikachu service binding, the UPnP device maintainer
 * and the latest registry info. startPikachuService binds the service and stores the local service
 * object once the connection arrives; stopPikachuService unbinds it. The port and token getters
 * read that stored object, so they need the connection to have completed first.
 */
package ru.cn.peers;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import ru.cn.dlna.UpnPDevicesMaintainer;
import ru.cn.pikachu.PikachuService;
import ru.cn.registry.RegistryInfoChecker;
import ru.cn.utils.Utils;

public class PeersApplication extends Application {

	private final static String LOG_TAG = "PeersApplication";
	
	/**
	 * Set in onServiceConnected and cleared on disconnect; null until the asynchronous bind
	 * completes.
	 */
	public PikachuService pikachuService = null;
	public UpnPDevicesMaintainer upnpDevicesMaintainer = new UpnPDevicesMaintainer(this);
	/**
	 * Written by the main activity whenever the network connects; null until the first check
	 * finishes.
	 */
	public RegistryInfoChecker.RegistryInfo registryInfo = null;
	/**
	 * Records whether bindService succeeded, so a failed bind is never unbound.
	 */
	private boolean pikachuServiceBound = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Utils receives the application context before any activity calls its helpers.
		Utils.Init(getApplicationContext());
	}

	private ServiceConnection pikachuServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(LOG_TAG, "PikachuService connected");
			pikachuService = ((PikachuService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(LOG_TAG, "PikachuService disconnected");
			pikachuService = null;
		}
	};

	public void startPikachuService() {
		Intent intent = new Intent(this, PikachuService.class);
		// BIND_AUTO_CREATE creates the service when needed; the result is false when the service
		// cannot be bound.
		pikachuServiceBound = bindService(intent, pikachuServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public void stopPikachuService() {
		// Unbinds a binding that is made or still pending, once.
		if (pikachuServiceBound) {
			unbindService(pikachuServiceConnection);
			pikachuServiceBound = false;
		}
	}

	public Integer getPikachuPort() {
		return pikachuService.getPort();
	}
	
	public String getPikachuAuthToken() {
		return pikachuService.getAuthToken();
	}

	public void startUPnPService() {
		upnpDevicesMaintainer.Start();
	}
	
	public void stopUPnPService() {
		upnpDevicesMaintainer.Stop();
	}
}
