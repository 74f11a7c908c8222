package ru.cn.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import ru.cn.peers.PeersApplication;

/**
 * Process-wide helpers: the application context set by PeersApplication, device facts for the
 * User-Agent and layouts, and the stream engine's address for a file.
 */
public class Utils {

	private static final String LOOPBACK = "127.0.0.1";

	private static Context context;

	public static void Init(Context applicationContext) {
		context = applicationContext;
	}

	public static Context getApplicationContext() {
		return context;
	}

	public static String getOSString() {
		return "Android/" + Build.VERSION.RELEASE;
	}

	public static String getDeviceTypeString() {
		return isTV() ? "TV" : isTablet() ? "Tablet" : "Phone";
	}

	public static String getDeviceString() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static boolean isTV() {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	public static boolean isTablet() {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isLand() {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static float dpToPx(int dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The stream engine's address for a file (its magnet link). Local playback reaches the engine
	 * on the loopback address; a TV on the network needs this device's own address.
	 */
	public static String getPlayUri(String file, boolean local) {
		PeersApplication app = (PeersApplication) context;
		String host = local ? LOOPBACK : getNetworkAddress();
		return new Uri.Builder().scheme("http")
				.encodedAuthority(host + ":" + app.getPikachuPort())
				.appendPath("stream")
				.appendQueryParameter("token", app.getPikachuAuthToken())
				.appendQueryParameter("file", file)
				.build().toString();
	}

	/**
	 * The first IPv4 address of an interface that is up and not the loopback one; the loopback
	 * address when the device has no network.
	 */
	private static String getNetworkAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address)
						return address.getHostAddress();
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return LOOPBACK;
	}
}
