/*
 * Mutable 2D float point with in-place set, copy from another point, and a "x=…, y=…" string form.
 */
package rs.lib.display;

public class Point2 {

    public float x;
    public float y;

    public Point2() {
    	x = 0;
    	y = 0;
    }
    
    public Point2(float x, float y) {
    	this.x = x;
    	this.y = y;
    }
    
    public void set(float x, float y) {
    	this.x = x;
    	this.y = y;
    }

    public void copyFrom(Point2 ofPoint) {
        x = ofPoint.x;
        y = ofPoint.y;
    }

    @Override
    public String toString() {
        return "x=" + x + ", y=" + y;
    }
}
