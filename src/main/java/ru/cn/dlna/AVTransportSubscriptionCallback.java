/*
 * Takes GENA events from one TV's AVTransport service and writes the values they carry into that
 * TVDevice. The other callbacks only log. The constructor hands the device's avTransportService
 * and the requested duration to the base class, so that service must already be set on the device.
 */
package ru.cn.dlna;

import android.text.Html;
import android.util.Log;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.teleal.cling.controlpoint.SubscriptionCallback;
import org.teleal.cling.model.ModelUtil;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.support.model.TransportState;

/**
 * Subscription to a TV's AVTransport events: each event sets the device's transport state, media
 * duration and file name (the DIDL title of the media, else its URI).
 */
public class AVTransportSubscriptionCallback extends SubscriptionCallback {

	private static final String LOG_TAG = "AVTransportSubscription";
	/**
	 * Captures the text of the first dc:title element up to the next '<'. Entities such as &amp;
	 * stay in the capture and are decoded at the end of eventReceived.
	 */
	private static final Pattern TITLE = Pattern.compile("<dc:title>([^<]*)</dc:title>");

	private final TVDevice device;

	public AVTransportSubscriptionCallback(TVDevice device, int duration) {
		super(device.avTransportService, duration);
		this.device = device;
	}

	@Override
	protected void established(GENASubscription subscription) {
		Log.i(LOG_TAG, "Subscribed to " + device.getName());
	}

	@Override
	protected void eventReceived(GENASubscription subscription) {
		Map<String, String> values = subscription.getCurrentValues();
		// An event may carry only some variables, so state and duration change only when present.
		// valueOf needs the exact enum name, e.g. "PLAYING".
		String state = values.get("TransportState");
		if (state != null)
			device.setTransportState(TransportState.valueOf(state));
		String duration = values.get("CurrentMediaDuration");
		// Parses an H:MM:SS time into seconds, e.g. "0:01:30" gives 90.
		if (duration != null)
			device.setMediaDuration((int) ModelUtil.fromTimeString(duration));
		String uri = values.get("AVTransportURI");
		String metadata = values.get("AVTransportURIMetaData");
		// The file name is set on every event. Metadata "<dc:title>A &amp; B</dc:title>" gives "A
		// & B". Without a title the URI is used, which is null when the event lacks it too.
		Matcher title = TITLE.matcher(metadata == null ? "" : metadata);
		device.setMediaFileName(title.find() ? Html.fromHtml(title.group(1)).toString() : uri);
	}

	@Override
	protected void ended(GENASubscription subscription) {
		Log.i(LOG_TAG, "Subscription to " + device.getName() + " ended");
	}

	@Override
	protected void failed(GENASubscription subscription, UpnpResponse response, String defaultMsg) {
		Log.e(LOG_TAG, "Subscription to " + device.getName() + " failed (" + defaultMsg + ")");
	}
}
