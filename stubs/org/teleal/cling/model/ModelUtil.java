/* Stand-in for the Cling UPnP stack (org.teleal.cling, not served anywhere): only what this app calls. */
package org.teleal.cling.model;

/**
 * Stand-in: UPnP's time strings (H:MM:SS, seconds may have a fraction) to and from seconds.
 */
public class ModelUtil {
	public static String toTimeString(long seconds) {
		return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/** Also takes a plain number of seconds; throws NumberFormatException on anything else. */
	public static long fromTimeString(String s) {
		double seconds = 0;
		for (String part : s.split(":", -1))
			seconds = seconds * 60 + Double.parseDouble(part);
		return (long) seconds;
	}
}
