/*
 * Joins alternating keys and values, writing each value directly after its key and separating
 * pairs with ", ". For example, ("a=", "1", "b=", "2") gives "a=1, b=2".
 */
package rs.lib.util;

public class KeyValueFormatter {
	public static String formatPairs(String... pairs) {
		StringBuilder res = new StringBuilder();
		for (int i=0; i<pairs.length; i+=2) {
			res.append(pairs[i]);
			// With an odd argument count, this index runs past the end and throws.
			res.append(pairs[i+1]);
			if (i+2 < pairs.length) {
				res.append(", ");
			}
		}
		return res.toString();
	}
}
