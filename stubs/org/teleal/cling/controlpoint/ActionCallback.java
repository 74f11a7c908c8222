/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;

/**
 * Stand-in: one action sent to a service's renderer when the control point runs it; the answer
 * comes back as success or failure on the control point's thread.
 */
public abstract class ActionCallback implements Runnable {
	protected final ActionInvocation invocation;

	protected ActionCallback(ActionInvocation invocation) {
		this.invocation = invocation;
	}

	@Override
	public void run() {
		if (invocation.getService() == null) {
			failure(invocation, null, "Service not found");
			return;
		}
		String error = invocation.getService().getRenderer().invoke(invocation);
		if (error == null)
			success(invocation);
		else
			failure(invocation, new UpnpResponse(UpnpResponse.INTERNAL_SERVER_ERROR, error), error);
	}

	public abstract void success(ActionInvocation invocation);

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
