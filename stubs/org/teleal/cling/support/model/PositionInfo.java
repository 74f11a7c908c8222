/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.support.model;

import org.teleal.cling.model.ModelUtil;

/**
 * Stand-in: a GetPositionInfo answer.
 */
public class PositionInfo {
	private final String relTime;
	private final String trackDuration;
	private final String trackURI;

	public PositionInfo(String relTime, String trackDuration, String trackURI) {
		this.relTime = relTime;
		this.trackDuration = trackDuration;
		this.trackURI = trackURI;
	}

	public String getRelTime() {
		return relTime;
	}

	public String getTrackDuration() {
		return trackDuration;
	}

	public String getTrackURI() {
		return trackURI;
	}

	public long getTrackElapsedSeconds() {
		return ModelUtil.fromTimeString(relTime);
	}
}
