/*
 * Lazily created process-wide singleton that answers layout questions from the system resources.
 * Both methods look the status bar height up again on every call rather than caching it.
 */
package rs.lib.device;

import android.content.res.Resources;

/**
 * Facts about the device the app adapts to.
 */
public class DeviceProfile {
	private static DeviceProfile ourInstance;

	public static synchronized DeviceProfile getInstance() {
		if (ourInstance == null) ourInstance = new DeviceProfile();
		return ourInstance;
	}

	/**
	 * How far content is shifted down by default: the height of the status bar, in pixels.
	 */
	public int getDefaultShift() {
		Resources r = Resources.getSystem();
		// Looks the dimension up by name in the framework package. An id of 0 means the platform
		// has no such resource, and the shift is then 0.
		int id = r.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? r.getDimensionPixelSize(id) : 0;
	}

	/**
	 * Whether the shift is on unless the user changes it: when the device has a status bar to shift by.
	 */
	public boolean isShiftRecommended() {
		return getDefaultShift() > 0;
	}
}
