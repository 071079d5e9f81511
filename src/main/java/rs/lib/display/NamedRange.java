/*
 * Plain holder of a labeled span: start, length and label, with no checks or behavior.
 */
package rs.lib.display;

public class NamedRange {
	public int start;
	public int length;
	public String label;
}
