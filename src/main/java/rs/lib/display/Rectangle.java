package rs.lib.display;

public class Rectangle {
	public float x = 0;
	public float y = 0;
	public float width = 0;
	public float height = 0;
	public float reserved1 = 0;
	public float reserved2 = 0;
	
	public Rectangle () {
		x = y = width = height = 0;
	}
	
	public Rectangle (float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Width, x and y fail only above 0.001, but height must differ by strictly less, so a height
	 * difference of exactly 0.001 is not the same.
	 */
	public boolean sameAs(Rectangle other) {
		double threshold = 0.001;
		if (Math.abs(x-other.x)>threshold) return false;
		if (Math.abs(y-other.y)>threshold) return false;
		if (Math.abs(width-other.width)>threshold) return false;
		return Math.abs(height-other.height)<threshold;
	}
	
	/** Returns intersection of this and another rects. Returns null, if there is no intersection.
	 **/
	public Rectangle intersection(Rectangle other) {
		Rectangle result = new Rectangle(0,0,0,0);
		return intersectInto(other, result);
	}
	
	/** Calculates intersection of this and another rects and writes the result into the given rectangle.
	 * Returns result, or null, if there is no intersection. 
	 * If result is null, a new Rectangle instance is created and returned.
	 **/
	public Rectangle intersectInto(Rectangle other, Rectangle result) {
		// The returned rectangle is result itself, so a caller passing one gets it filled in
		// place; on no intersection it is still partly written.
		if (result==null) result = new Rectangle(0,0,0,0);

		// Rectangle in rectangle?
		if(contains(other)) {
			result.copyFrom(other);
			return result;
		}
		if(other.contains(this)) {
			result.copyFrom(this);
			return result;
		}
		//== Find top-left intersection
		// Top-left of this within other?
		if(other.contains(x, y)) {
			result.x = x;
			result.y = y;
		// Top-left of other within this
		} else if(contains(other.x, other.y)) {
			result.x = other.x;
			result.y = other.y;
		// Edge intersection?
		} else if(  ((x <= other.x) && (other.x <= (x+width)) &&
					(other.y <= y) && (y <= (other.y+other.height)))){
			result.x = other.x;
			result.y = y;
		// Edge intersection?
		} else if((y <= other.y) && (other.y <= (y+height)) &&
					((other.x <= x) && (x <= (other.x+other.width)))){
			result.x = x;
			result.y = other.y;
		}else {
			// No intersection
			return null;
		}	
		
		//== Bottom-right
		// Bottom-right of this within other?
		if(other.contains(x+width, y+height)) {
			result.width = (x+width) - result.x;
			result.height = (y+height) - result.y;
			// A non-positive extent, as when rectangles only touch on an edge, is raised to 1 so
			// the result is never empty.
			if(result.width>0) {
				result.width = result.width;
			} else {
				result.width = 1;
			}
			if(result.height>0) {
				result.height = result.height;
			} else {
				result.height = 1;
			}
		// Bottom-right of other within this
		} else if(contains(other.x+other.width, other.y+other.height)) {
			result.width = (other.x+other.width) - result.x;
			result.height = (other.y+other.height) - result.y;
			if(result.width>0) {
				result.width = result.width;
			} else {
				result.width = 1;
			}
			if(result.height>0) {
				result.height = result.height;
			} else {
				result.height = 1;
			}
		// Edge intersection?
		} else if(((x <= other.x+other.width) &&
				(other.x+other.width <= x+width) &&
				(other.y <= y+height) &&
				(y+height <= other.y+other.height))){
			result.width = (other.x+other.width) - result.x;
			result.height = (y+height) - result.y;
			if(result.width>0) {
				result.width = result.width;
			} else {
				result.width = 1;
			}
			if(result.height>0) {
				result.height = result.height;
			} else {
				result.height = 1;
			}
		// Edge intersection?
		} else if ((y <= other.y+other.height) &&
				(other.y+other.height <= y+height) &&
				(other.x <= x+width) &&
				(x+width <= other.x+other.width)) {
			result.width = (x+width) - result.x;
			result.height = (other.y+other.height) - result.y;
			if(result.width>0) {
				result.width = result.width;
			} else {
				result.width = 1;
			}
			if(result.height>0) {
				result.height = result.height;
			} else {
				result.height = 1;
			}
		// No intersection
		} else {
			return null;
		}
		return result;
	}
	
	/**
	 * Edges are inclusive, so a point on the right or bottom border counts as inside.
	 */
	public boolean contains(float px, float py) {
		if ((x <= px) && (y <= py) &&
		(px <= (x+width)) && (py <= (y+height))) {
			return true;
		}
		return false;
	}	
	

	/**
	 * Inclusive as well, so a rectangle contains itself and each of two equal rectangles contains
	 * the other.
	 */
	public boolean contains(Rectangle other) {
		if ((x <= other.x) && (y <= other.y) &&
			((other.x + other.width) <= (x + width)) && (other.y + other.height) <= (y+height)) {
			return true;
		}
		return false;
	}

	/**
	 * Only the four geometric fields are copied; reserved1 and reserved2 keep their values.
	 */
	public void copyFrom(Rectangle r) {
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;

	}
	
	public void setRect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public float getArea() {
		return width * height;
	}

	public float getY() {
		return y;
	}

	public float getBottom() {
		return y + height;
	}

	public float getX() {
		return x;
	}

	public float getRight() {
		return x + width;
	}
	
	@Override
	public String toString() {
		return "x=" + x + ", y=" + y + ", width=" + width + ", height=" + height; 
	}

}
