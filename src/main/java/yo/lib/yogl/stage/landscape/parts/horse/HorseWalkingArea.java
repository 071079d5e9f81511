/*
 * Plain settings for a horse's walking strip: which side borders are open entrances, the
 * horizontal border positions, and a y value.
 */
package yo.lib.yogl.stage.landscape.parts.horse;

import rs.lib.actor.LocationTransform;

public class HorseWalkingArea {
	public boolean leftEntrance = true;
	public boolean rightEntrance = false;
	public float leftBorder = 0;
	public float rightBorder = 500;
	public float y = 0;
	public LocationTransform locationTransform;
	
}
