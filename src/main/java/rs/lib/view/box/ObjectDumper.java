/*
 * Builds one line for dob and for each parent above it, indenting every ancestor two more spaces;
 * a null object gives an empty string.
 */
package rs.lib.view.box;

import rs.lib.display.DisplayObject;

/**
 * Text description of a display object for error reports: its class and name, then its parent
 * chain up to the root.
 */
public class ObjectDumper {
	public static String dump(DisplayObject dob) {
		StringBuilder sb = new StringBuilder();
		String indent = "";
		while (dob != null) {
			sb.append(indent).append(dob.getClass().getName()).append(", name=").append(dob.name)
					.append(", visible=").append(dob.isVisible()).append(", disposed=").append(dob.isDisposed()).append('\n');
			indent += "  ";
			dob = dob.parent;
		}
		return sb.toString();
	}
}
