/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.controlpoint;

import java.util.Map;

import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.RemoteService;

/**
 * Stand-in: a subscription to a service's events. Run by the control point it subscribes (running
 * it again while subscribed renews it); the renderer's events arrive in eventReceived, the first
 * one with every value; end() unsubscribes.
 */
public abstract class SubscriptionCallback implements Runnable {
	protected final RemoteService service;
	protected final int requestedDurationSeconds;
	private GENASubscription subscription;

	protected SubscriptionCallback(RemoteService service, int requestedDurationSeconds) {
		this.service = service;
		this.requestedDurationSeconds = requestedDurationSeconds;
	}

	@Override
	public void run() {
		if (service == null) {
			failed(null, null, "Service not found");
			return;
		}
		GENASubscription s;
		synchronized (this) {
			if (subscription != null)
				return;
			s = subscription = new GENASubscription(service, requestedDurationSeconds);
		}
		established(s);
		service.getRenderer().subscribe(this);
	}

	public void end() {
		GENASubscription s;
		synchronized (this) {
			s = subscription;
			subscription = null;
		}
		if (s != null) {
			service.getRenderer().unsubscribe(this);
			ended(s);
		}
	}

	/** An event from the service: its current values. */
	public void receive(Map<String, String> values) {
		GENASubscription s;
		synchronized (this) {
			s = subscription;
		}
		if (s != null) {
			s.setCurrentValues(values);
			eventReceived(s);
		}
	}

	protected abstract void established(GENASubscription subscription);

	protected abstract void eventReceived(GENASubscription subscription);

	protected abstract void ended(GENASubscription subscription);

	protected abstract void failed(GENASubscription subscription, UpnpResponse response, String defaultMsg);
}
