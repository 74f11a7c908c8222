/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteService;

/**
 * Stand-in: the SetAVTransportURI action.
 */
public abstract class SetAVTransportURI extends ActionCallback {
	public SetAVTransportURI(RemoteService service, String uri, String metadata) {
		super(new ActionInvocation(service, "SetAVTransportURI").setInput("CurrentURI", uri).setInput("CurrentURIMetaData", metadata));
	}

	@Override
	public void success(ActionInvocation invocation) {
	}
}
