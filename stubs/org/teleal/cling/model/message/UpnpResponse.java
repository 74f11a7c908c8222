/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.model.message;

/**
 * Stand-in: the status of a failed answer.
 */
public class UpnpResponse {
	public static final int INTERNAL_SERVER_ERROR = 500;

	private final int statusCode;
	private final String statusMessage;

	public UpnpResponse(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}
}
