/*
 * Heap headroom: the maximum heap minus the bytes in use (total minus free), divided down to
 * megabytes.
 */
package rs.lib.util;

public class MemoryUtil {
	/**
	 * The heap the process may still take, in megabytes.
	 */
	public static double getAvailableMb() {
		Runtime r = Runtime.getRuntime();
		return (r.maxMemory() - (r.totalMemory() - r.freeMemory())) / (1024.0 * 1024.0);
	}

	public static double availableMb() {
		return getAvailableMb();
	}
}
