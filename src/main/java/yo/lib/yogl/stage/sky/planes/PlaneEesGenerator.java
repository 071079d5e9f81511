/*
 * Builds a random straight route for a new plane across its PlaneBox, taking the slope in degrees
 * from a fixed Float or from a Range. In 30% of cases the route starts at y 0 at a random x.
 * Otherwise it starts on the left or right side, either climbing or descending. The route is then
 * clipped where it reaches the box height or the far side, and shifted by the box's Y.
 */
package yo.lib.yogl.stage.sky.planes;

import rs.lib.Range;
import rs.lib.geometry.LineSegment;
import rs.lib.util.RandomUtil;

public class PlaneEesGenerator {
	private PlaneBox myBox;
	private Object myAngle;
	
	public PlaneEesGenerator (PlaneBox box) {
		this.myBox = box;
		myAngle = 5f;
	}
	
	public void setAngle (Object angle) {
		myAngle = angle;
	}
	
	public LineSegment generateSegment () {
		
		float x0;
		float y0;
		float x1;
		float y1;
		
		float w = myBox.getWidth();
		float h = myBox.getHeight();
		
		float angle;
		if (myAngle instanceof Range) {
			Range r = (Range)myAngle;
			angle = RandomUtil.randomFloat(r.getMin(), r.getMax());
		} else {
			angle = (Float)myAngle;
		}
		
		y1 = h;
		
		if (Math.random() < 0.3f) {
			x0 = (float)(Math.random() * w);
			if (x0 < w/2) {
				y0 = 0;
				x1 = w;
			}
			else {
				// Mirrors the angle to 180 minus itself (3 becomes 177), so the route heads left.
				angle += (90 - angle) * 2;
				x1 = 0;
				y0 = 0;
			}
		}
		else {
			boolean leftToRight = Math.random() < 0.5;
			if (leftToRight) {
				x0 = 0;
				x1 = w;
			} else {
				x0 = w;
				x1 = 0;
				angle += (90 - angle) * 2;
			}
			
			boolean isClimbing = Math.random() < 0.5;
			if (isClimbing) {
				// Caps the start height so that a 5 degree climb across the full width stays
				// within the box.
				float hh = Math.max(0, h - (float)(w * Math.tan(5 * Math.PI/180)));
				y0 = RandomUtil.randomFloat(0, hh);
			} else {
				angle = -angle;
				float lx = w/2;
				float hh = (float)(Math.tan(5 * Math.PI/180) * lx);
				y0 = RandomUtil.randomFloat(hh, Math.max(hh, h));
			}
		}
		
		float tan = (float)Math.tan(angle * Math.PI/180);
		
		// the segment ends either at the top of the box or at the far side
		if (tan != 0) {
			// Example: w 400, h 50, y0 0 and angle 5 give a rise of 400 × 0.0875 = 35, which is
			// under 50, so y1 is 35. A larger rise instead moves x1 to where y reaches h.
			if ((x1 - x0) * tan < h - y0) {
				y1 = y0 + (x1 - x0) * tan;
			} else {
				x1 = x0 + (h - y0) * (1/tan);
			}
		}
		else {
			y1 = y0 + (x1 - x0) * tan;
		}
		
		y0 -= myBox.getY();
		y1 -= myBox.getY();
		
		return new LineSegment(x0, y0, x1, y1);
	}
}
