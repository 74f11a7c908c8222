/*
 * Each broadcast is reduced to connected or not, from the active network, and compared with the
 * state stored from the previous broadcast. Only a change reaches the listener.
 */
package ru.cn.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Turns connectivity broadcasts into two callbacks, each told once per change: a connection
 * gained and a connection lost.
 */
public class NetworkReceiver extends BroadcastReceiver {

	public interface OnNetworkStateChangeListener {
		void onConnected();

		void onLostConnection();
	}

	private OnNetworkStateChangeListener listener = null;
	/**
	 * Boxed so that null means no broadcast has been seen yet, which makes the first broadcast
	 * report either state.
	 */
	private Boolean connected = null;

	public void setOnNetworkStateChangeListener(OnNetworkStateChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean now = info != null && info.isConnected();
		// Two connected broadcasts in a row return here on the second one. The state is stored
		// even while no listener is set, so a listener set later hears only the next change.
		if (connected != null && connected == now)
			return;
		connected = now;
		if (listener != null) {
			if (now)
				listener.onConnected();
			else
				listener.onLostConnection();
		}
	}
}
