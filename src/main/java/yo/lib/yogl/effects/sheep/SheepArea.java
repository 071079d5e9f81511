/*
 * Holds the polygon outline that a flock's sheep roam within.
 */
package yo.lib.yogl.effects.sheep;

import rs.lib.geometry.Polygon;

public class SheepArea {
	public Polygon outline;
}
