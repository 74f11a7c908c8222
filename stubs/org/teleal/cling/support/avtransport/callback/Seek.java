/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteService;

/**
 * Stand-in: the Seek action.
 */
public abstract class Seek extends ActionCallback {
	public Seek(RemoteService service, String relativeTimeTarget) {
		super(new ActionInvocation(service, "Seek").setInput("Target", relativeTimeTarget));
	}

	@Override
	public void success(ActionInvocation invocation) {
	}
}
