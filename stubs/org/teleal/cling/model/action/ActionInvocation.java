/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.model.action;

import java.util.HashMap;
import java.util.Map;

import org.teleal.cling.model.meta.RemoteService;

/**
 * Stand-in: one call of a named action on a service, with its input and output arguments.
 */
public class ActionInvocation {
	private final RemoteService service;
	private final String action;
	private final Map<String, String> input = new HashMap<String, String>();
	private final Map<String, String> output = new HashMap<String, String>();

	public ActionInvocation(RemoteService service, String action) {
		this.service = service;
		this.action = action;
	}

	public RemoteService getService() {
		return service;
	}

	public String getAction() {
		return action;
	}

	public ActionInvocation setInput(String name, String value) {
		input.put(name, value);
		return this;
	}

	public String getInput(String name) {
		return input.get(name);
	}

	public void setOutput(String name, String value) {
		output.put(name, value);
	}

	public String getOutput(String name) {
		return output.get(name);
	}
}
