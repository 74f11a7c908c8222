/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.support.model.PositionInfo;

/**
 * Stand-in: the GetPositionInfo action; its answer arrives in received.
 */
public abstract class GetPositionInfo extends ActionCallback {
	public GetPositionInfo(RemoteService service) {
		super(new ActionInvocation(service, "GetPositionInfo"));
	}

	@Override
	public void success(ActionInvocation invocation) {
		received(invocation, new PositionInfo(invocation.getOutput("RelTime"),
				invocation.getOutput("TrackDuration"), invocation.getOutput("TrackURI")));
	}

	public abstract void received(ActionInvocation invocation, PositionInfo positionInfo);
}
