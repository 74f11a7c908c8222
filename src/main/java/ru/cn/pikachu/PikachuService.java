package ru.cn.pikachu;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

import ru.cn.peers.R;

/**
 * Fronts the local stream engine: the port it listens on comes from a setting, and the token that
 * authorises requests to it is made when the service starts.
 */
public class PikachuService extends Service {

	private final IBinder binder = new LocalBinder();
	private int port;
	private String authToken;

	public class LocalBinder extends Binder {
		public PikachuService getService() {
			return PikachuService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		port = getResources().getInteger(R.integer.pikachu_port);
		authToken = UUID.randomUUID().toString();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public Integer getPort() {
		return port;
	}

	public String getAuthToken() {
		return authToken;
	}
}
