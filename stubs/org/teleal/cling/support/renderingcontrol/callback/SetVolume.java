/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.RemoteService;

/**
 * Stand-in: the SetVolume action.
 */
public abstract class SetVolume extends ActionCallback {
	public SetVolume(RemoteService service, long newVolume) {
		super(new ActionInvocation(service, "SetVolume").setInput("DesiredVolume", String.valueOf(newVolume)));
	}

	@Override
	public void success(ActionInvocation invocation) {
	}
}
