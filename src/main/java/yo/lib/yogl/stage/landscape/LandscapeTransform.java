/*
 * Holds a zoom scale and a pan offset for a landscape view; the copy constructor and assign copy
 * the pan coordinates into this object's own Point2 instead of sharing the other's point.
 */
package yo.lib.yogl.stage.landscape;

import rs.lib.display.Point2;

public class LandscapeTransform {
	public float scale = 1.0f;
	public Point2 pan = new Point2(0, 0);
	
	public LandscapeTransform() 
	{
	}
	
	public LandscapeTransform(LandscapeTransform other) 
	{
		assign(other);
	}
	
	public void setScale(float s) {
		scale = s;
	}
	
	public float getScale() {
		return scale;
	}
	
	public void assign(LandscapeTransform other) 
	{
		pan.x = other.pan.x;
		pan.y = other.pan.y;
		scale = other.scale;
	}
	
	@Override
	public String toString() {
		return "scale=" + scale + ", pan=" + pan.x + ", " + pan.y;
	}
}
