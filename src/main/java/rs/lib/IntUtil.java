package rs.lib;

public class IntUtil {
	/**
	 * The value as it is; the callers pass a value that is already one of the allowed ones.
	 */
	public static int resolve(int value) {
		return value;
	}
}
