/*
 * Registers itself with its window. The window then calls updateLight with its non-air transform,
 * whether the light is on or off.
 */
package yo.lib.yogl.town.house.window;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * The box of a classic window: its frame ("<window>_box" beside the window in the house clip) that
 * is never lit, only tinted like the house.
 */
public class ClassicWindowBox {
	private final Window myWindow;

	public ClassicWindowBox(Window window) {
		myWindow = window;
		window.setBox(this);
	}

	void updateLight(float[] ct) {
		DisplayObjectContainer houseMc = myWindow.getHouse().getMc();
		if (houseMc == null) return;
		// The clip is looked up on every call; no house clip or no matching child means no tint.
		DisplayObject box = houseMc.getChildByName(myWindow.myName + "_box");
		if (box != null) box.setColorTransform(ct);
	}
}
