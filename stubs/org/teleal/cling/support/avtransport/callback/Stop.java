/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteService;

/**
 * Stand-in: the Stop action.
 */
public abstract class Stop extends ActionCallback {
	public Stop(RemoteService service) {
		super(new ActionInvocation(service, "Stop"));
	}

	@Override
	public void success(ActionInvocation invocation) {
	}
}
