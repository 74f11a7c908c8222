package ru.cn.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

import example.filmservice.FilmServer;

/**
 * Does for the program what Android would do on a device, under Robolectric as the host: the film
 * service stand-in answers as the app's HTTP proxy, and each bound service is created and its
 * binder handed to whoever binds it.
 */
public final class Host {

	private static FilmServer filmServer;

	/** The film-service stand-in, started once per JVM and set as the HTTP proxy. */
	public static synchronized FilmServer filmServer() throws Exception {
		if (filmServer == null)
			filmServer = FilmServer.start(0);
		return filmServer.useAsProxy();
	}

	/** Creates the service and registers its binder for bindService, as Android would bind it. */
	public static <T extends Service> T bind(Application app, Class<T> serviceClass) {
		T service = Robolectric.setupService(serviceClass);
		Intent intent = new Intent(app, serviceClass);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
				service.onBind(intent));
		return service;
	}
}
