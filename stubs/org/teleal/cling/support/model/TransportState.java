/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.support.model;

/**
 * Stand-in: the AVTransport service's transport states.
 */
public enum TransportState {
	STOPPED, PLAYING, TRANSITIONING, PAUSED_PLAYBACK, NO_MEDIA_PRESENT;

	public String getValue() {
		return name();
	}
}
