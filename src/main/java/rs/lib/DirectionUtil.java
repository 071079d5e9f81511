/*
 * Static helpers turn a direction code into a sign for x steps or into the opposite direction; the
 * extra names call the same two methods.
 */
package rs.lib;

/**
 * Directions of the moving things: 1 is to the left (smaller x), 2 to the right (larger x).
 */
public class DirectionUtil {
	public static final int LEFT = 1;
	public static final int RIGHT = 2;

	/**
	 * -1 for the left, 1 for any other direction.
	 */
	public static int sign(int direction) {
		return direction == LEFT ? -1 : 1;
	}

	public static int getDirectionSign(int direction) {
		return sign(direction);
	}

	public static int directionSign(int direction) {
		return sign(direction);
	}

	/**
	 * Left becomes right and right becomes left; other values are kept.
	 */
	public static int flip(int direction) {
		if (direction == LEFT) return RIGHT;
		if (direction == RIGHT) return LEFT;
		// Unknown codes pass through unchanged, so flip(flip(d)) == d for every d.
		return direction;
	}

	public static int reverse(int direction) {
		return flip(direction);
	}
}
