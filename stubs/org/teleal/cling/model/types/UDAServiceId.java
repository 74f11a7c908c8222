/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.model.types;

/**
 * Stand-in: a standard UPnP service id such as AVTransport.
 */
public class UDAServiceId {
	private final String id;

	public UDAServiceId(String id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UDAServiceId && ((UDAServiceId) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "urn:upnp-org:serviceId:" + id;
	}
}
