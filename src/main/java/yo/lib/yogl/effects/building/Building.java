/*
 * Pairs a building's display object with its lights layer. The lights go directly above the body
 * in the same parent, at the body's position, so the body must already have a parent. dispose
 * detaches and disposes the lights.
 */
package yo.lib.yogl.effects.building;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.yogl.effects.building.lights.BuildingLights;

public class Building {

	public DisplayObject dob;
	public BuildingLights lights;

	public Building(DisplayObject body, BuildingLights lightsSheet) {
		dob = body;
		lights = lightsSheet;
		
		DisplayObjectContainer parent = dob.parent;
		parent.addChildAt(lights, parent.children.indexOf(dob) + 1);
		
		lights.setX(dob.getX());
		lights.setY(dob.getY());
		
		lights.name = "lights_" + body.name;
	}
	
	public void dispose() {
		dob.parent.removeChild(lights);
		dob = null;
		
		lights.dispose();
		lights = null;
	}
	
}
