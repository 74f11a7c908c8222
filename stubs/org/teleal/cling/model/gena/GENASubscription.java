/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.model.gena;

import java.util.Collections;
import java.util.Map;

import org.teleal.cling.model.meta.RemoteService;

/**
 * Stand-in: an event subscription to a service and the values of its latest event.
 */
public class GENASubscription {
	private final RemoteService service;
	private final int requestedDurationSeconds;
	private Map<String, String> currentValues = Collections.emptyMap();

	public GENASubscription(RemoteService service, int requestedDurationSeconds) {
		this.service = service;
		this.requestedDurationSeconds = requestedDurationSeconds;
	}

	public RemoteService getService() {
		return service;
	}

	public int getRequestedDurationSeconds() {
		return requestedDurationSeconds;
	}

	public synchronized Map<String, String> getCurrentValues() {
		return currentValues;
	}

	public synchronized void setCurrentValues(Map<String, String> values) {
		currentValues = values;
	}
}
