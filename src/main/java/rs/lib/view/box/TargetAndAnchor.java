/*
 * Inserts display objects into a target container at the anchor's current index, ahead of the
 * anchor. With no anchor, or an anchor that is not a child of the target, the object is appended,
 * and with no target nothing is added.
 */
package rs.lib.view.box;

import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

public class TargetAndAnchor {
	public DisplayObjectContainer target;
	public DisplayObject anchor;
		
	public TargetAndAnchor () {
		this(null, null);
	}
		
	public TargetAndAnchor (DisplayObjectContainer target, DisplayObject anchor) {
		super();

		this.target = target;
		this.anchor = anchor;
	}
		
	public void addToTarget (DisplayObject o) {
		if (target == null) {
			Logger.logSevere("TargetAndAnchor.add(), target missing");
			return;
		}
			
		int idx = -1;
		if (anchor != null) {
			idx = target.children.indexOf(anchor);
		}
			
		if (idx == -1) target.addChild(o);
		else target.addChildAt(o, idx);
	}
}
