/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.controlpoint;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.teleal.cling.registry.Registry;
import org.teleal.cling.standin.Renderer;

/**
 * Stand-in control point: runs actions and subscriptions on its own thread, one after another, and
 * its search finds the stand-in renderers named by the system property {@link #RENDERERS}
 * (comma-separated TV names; none when unset) and adds them to the registry.
 */
public class ControlPoint {
	public static final String RENDERERS = "peers.upnp.renderers";

	private final Registry registry;
	private final Map<String, Renderer> network = new HashMap<String, Renderer>();
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "upnp-control-point");
			thread.setDaemon(true);
			return thread;
		}
	});

	public ControlPoint(Registry registry) {
		this.registry = registry;
	}

	public void execute(ActionCallback callback) {
		executor.execute(callback);
	}

	public void execute(SubscriptionCallback callback) {
		executor.execute(callback);
	}

	public void search() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				for (String name : System.getProperty(RENDERERS, "").split(",")) {
					name = name.trim();
					if (name.isEmpty())
						continue;
					Renderer renderer = network.get(name);
					if (renderer == null) {
						renderer = new Renderer(name);
						network.put(name, renderer);
					}
					registry.addDevice(renderer.getDevice());
				}
			}
		});
	}
}
