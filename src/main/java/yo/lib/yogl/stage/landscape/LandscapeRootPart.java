/*
 * Top of the part tree, bound to the landscape itself as its display object. Attaching or
 * detaching it only toggles its own flags and acts on its children. Its parallax shift is scaled
 * by the land's scale and moves the whole landscape.
 */
package yo.lib.yogl.stage.landscape;

import java.util.ArrayList;

import rs.lib.display.Point2;

public class LandscapeRootPart extends LandscapePart {

	public LandscapeRootPart (Landscape landscape) {
		setLandscape(landscape);
		myDob = landscape;
	}
	
	void attach() {
		myIsStarted = true;
		myIsAttached = true;
		attachChildren();
	}

	void detach() {
		myIsStarted = false;
		myIsAttached = false;
		detachChildren();
	}

	protected void doReflectParallax() {
		float dps = requestDobParallaxDistance();
		float scale = myLandscape.getLand().getScale();
		Point2 p = myLandscape.projectShiftAtDistance(dps, 1);
		p.x *= scale;
		p.y *= scale;
		getDob().setX(p.x);
		getDob().setY(p.y);
	}

	/**
	 * Disposes children until the list is empty, then drops the landscape.
	 */
	public void dispose () {
		while (myChildren.size() != 0) {
			LandscapePart child = myChildren.get(0);
			child.dispose();
		}
		
		myChildren = new ArrayList<LandscapePart>();
		setLandscape(null);
	}
	
}
