/* Stand-in for a TV on the network (a UPnP media renderer) behind the Cling stand-in. */
package org.teleal.cling.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.teleal.cling.controlpoint.SubscriptionCallback;
import org.teleal.cling.model.ModelUtil;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.support.model.TransportState;

/**
 * A stand-in TV: keeps its transport URI and metadata, transport state, position and volume,
 * answers the AVTransport and RenderingControl actions from them, and sends its AVTransport values
 * to every subscription on each change. The position runs with the clock while playing; the
 * duration is the res duration of the URI's DIDL metadata (0 when it has none).
 */
public class Renderer {
	private static final Pattern DURATION = Pattern.compile("duration=\"([0-9:.]+)\"");

	private final RemoteDevice device;
	private final List<SubscriptionCallback> subscriptions = new ArrayList<SubscriptionCallback>();
	private String uri;
	private String metadata;
	private TransportState state = TransportState.NO_MEDIA_PRESENT;
	private long duration;
	private long position;
	private long playingSince;
	private long volume = 50;
	private boolean changed;

	public Renderer(String name) {
		device = new RemoteDevice("uuid:" + UUID.nameUUIDFromBytes(name.getBytes()), name, this);
	}

	public RemoteDevice getDevice() {
		return device;
	}

	public synchronized String getURI() {
		return uri;
	}

	public synchronized TransportState getTransportState() {
		return state;
	}

	public synchronized long getPosition() {
		if (state != TransportState.PLAYING)
			return position;
		// Whole seconds since Play or Seek are added to the position. Once the duration is
		// reached, only the reported position is held there while the state stays PLAYING; for
		// example, a 300-second track played for 400 seconds reports 300.
		long now = position + (System.currentTimeMillis() - playingSince) / 1000;
		return duration > 0 ? Math.min(now, duration) : now;
	}

	public synchronized long getVolume() {
		return volume;
	}

	/** Runs an action; returns null on success, else the error. Events go out after the lock. */
	public String invoke(ActionInvocation invocation) {
		List<SubscriptionCallback> told;
		Map<String, String> values;
		synchronized (this) {
			changed = false;
			String error = act(invocation);
			if (error != null || !changed)
				return error;
			told = new ArrayList<SubscriptionCallback>(subscriptions);
			values = values();
		}
		for (SubscriptionCallback subscription : told)
			subscription.receive(values);
		return null;
	}

	private String act(ActionInvocation invocation) {
		String action = invocation.getAction();
		// SetVolume works before any URI is set and marks no change, so it sends no event, whereas
		// a real RenderingControl service reports volume in its LastChange event.
		if (action.equals("SetVolume")) {
			long value = Long.parseLong(invocation.getInput("DesiredVolume"));
			if (value < 0 || value > 100)
				return "Argument value out of range";
			volume = value;
			return null;
		}
		if (action.equals("SetAVTransportURI")) {
			String newUri = invocation.getInput("CurrentURI");
			if (newUri == null || newUri.isEmpty())
				return "Illegal MIME-type";
			uri = newUri;
			metadata = invocation.getInput("CurrentURIMetaData");
			Matcher m = DURATION.matcher(metadata == null ? "" : metadata);
			duration = m.find() ? ModelUtil.fromTimeString(m.group(1)) : 0;
			position = 0;
			changeState(TransportState.STOPPED);
			return null;
		}
		if (uri == null)
			return "Transition not available";
		if (action.equals("GetPositionInfo")) {
			invocation.setOutput("RelTime", ModelUtil.toTimeString(getPosition()));
			invocation.setOutput("TrackDuration", ModelUtil.toTimeString(duration));
			invocation.setOutput("TrackURI", uri);
		} else if (action.equals("Play")) {
			if (state != TransportState.PLAYING)
				playingSince = System.currentTimeMillis();
			changeState(TransportState.PLAYING);
		} else if (action.equals("Pause")) {
			if (state != TransportState.PLAYING)
				return "Transition not available";
			position = getPosition();
			changeState(TransportState.PAUSED_PLAYBACK);
		} else if (action.equals("Stop")) {
			position = 0;
			changeState(TransportState.STOPPED);
		} else if (action.equals("Seek")) {
			long target;
			try {
				target = ModelUtil.fromTimeString(invocation.getInput("Target"));
			} catch (RuntimeException e) {
				return "Illegal seek target";
			}
			if (target < 0 || (duration > 0 && target > duration))
				return "Illegal seek target";
			position = target;
			playingSince = System.currentTimeMillis();
		} else {
			return "Invalid action";
		}
		return null;
	}

	public void subscribe(SubscriptionCallback subscription) {
		Map<String, String> values;
		synchronized (this) {
			subscriptions.add(subscription);
			values = values();
		}
		subscription.receive(values);
	}

	public synchronized void unsubscribe(SubscriptionCallback subscription) {
		subscriptions.remove(subscription);
	}

	private void changeState(TransportState newState) {
		state = newState;
		changed = true;
	}

	private Map<String, String> values() {
		Map<String, String> values = new HashMap<String, String>();
		// Each value is its own entry here, whereas a real AVTransport service sends them inside
		// its LastChange variable.
		values.put("TransportState", state.getValue());
		values.put("CurrentMediaDuration", ModelUtil.toTimeString(duration));
		if (uri != null) {
			values.put("AVTransportURI", uri);
			values.put("AVTransportURIMetaData", metadata);
		}
		return values;
	}
}
