/*
 * Lazily created singleton holding one flag that starts true and that any code may read or set
 * directly.
 */
package rs.lib.device;

/**
 * What the system bars show over the app's screen.
 */
public class SystemBars {
	private static SystemBars ourInstance;
	public boolean statusBarVisible = true;

	public static synchronized SystemBars getInstance() {
		if (ourInstance == null) ourInstance = new SystemBars();
		return ourInstance;
	}
}
