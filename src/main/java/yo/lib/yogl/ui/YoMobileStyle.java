/*
 * Holds one shared shadow setting in a static field for other code.
 */
package yo.lib.yogl.ui;

import rs.lib.view.box.ScaleParams;

public class YoMobileStyle {

	public static ScaleParams shadow;
}
