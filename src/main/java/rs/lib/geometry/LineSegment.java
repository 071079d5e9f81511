/*
 * Holds a segment as two mutable points and derives its offsets, length and direction in degrees
 * from them. The constructor turns NaN coordinates into 0, but the setters write their values
 * straight into the existing points.
 */
package rs.lib.geometry;

import rs.lib.display.Point2;

/**
 * Line segment, has 2 endpoints
 *
 */
public class LineSegment {
	public Point2 start;
	public Point2 end;

	public LineSegment(float x0, float y0, float x1, float y1) {
		if(Float.isNaN(x0)) x0 = 0;
		if(Float.isNaN(y0)) y0 = 0;
		if(Float.isNaN(x1)) x1 = 0;
		if(Float.isNaN(y1)) y1 = 0;
		start = new Point2(x0, y0);
		end = new Point2(x1, y1);
	}

	public void setStart(float x, float y) {
		this.start.x = x;
		this.start.y = y;
	}

	public void setEnd(float x, float y) {
		this.end.x = x;
		this.end.y = y;
	}

	public float getDx() {
		return end.x - start.x;
	}

	public float getDy() {
		return end.y - start.y;
	}

	public float getLength() {
		float dx = getDx();
		float dy = getDy();
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public float getAngle() {
		float dx = getDx();
		float dy = getDy();
		float l = getLength();
		// Dividing both offsets by the length keeps their ratio, so atan2 gives the same angle;
		// e.g. (0,0)->(0,1) gives dy/l=1, dx/l=0, so 90 degrees.
		double rad = Math.atan2(dy / l, dx / l);
		return (float) (180 * rad / Math.PI);
	}

	public String toString() {
		return "start=" + start + ", end=" + end;
	}
}
