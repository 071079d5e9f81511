package rs.lib.geometry;

/**
 * Point in polygon test, the polygon is given as interleaved x, y coordinates.
 */
public class PointInPolygon {

	// Even-odd rule: toggles on each edge crossed by a horizontal ray to the left of (x, y)
	public static boolean contains(double x, double y, double[] coordinates_) {
        // Integer division by 2, so a trailing odd coordinate is ignored; fewer than two points
        // gives no edges crossed and returns false.
        int npol = (int)(coordinates_.length / 2F);
        boolean c = false;
        // j trails i by one vertex and starts at the last one, so the closing edge from the last
        // vertex back to the first is tested too.
        for (int i = 0, j = npol - 1; i < npol ; j = i++) {
          if ((
            (coordinates_[i * 2 + 1] < y && coordinates_[j * 2 + 1] >= y) ||
              (coordinates_[j * 2 + 1] < y && coordinates_[i * 2 + 1] >= y)) &&
            (coordinates_[i * 2] <= x || coordinates_[j * 2] <= x)) {
            // The strict/non-strict pair on y keeps the divisor non-zero: horizontal edges never
            // pass the test above.
            if (coordinates_[i * 2] + (y - coordinates_[i * 2 + 1]) /
                  (coordinates_[j * 2 + 1] - coordinates_[i * 2 + 1]) * (coordinates_[j * 2] - coordinates_[i * 2]) < x
            ) {
              c = ! c;
            }
          }
        }
        return c;
	}
}
