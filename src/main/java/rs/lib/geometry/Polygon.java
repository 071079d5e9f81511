/*
 * Wraps interleaved x, y coordinates as a polygon. It computes and caches the polygon's
 * axis-aligned bounding rectangle on first request, and hands point tests to the even-odd ray test
 * in PointInPolygon.
 */
package rs.lib.geometry;

import rs.lib.display.Rectangle;

public class Polygon {

  public double[] coords;
  private Rectangle bounds = null;

  public Polygon(double[] coordinates) {
    this.coords = coordinates;
  }

  public Rectangle getBounds() {
    // The bounds are computed on the first call and then cached, so later edits to coords leave
    // them unchanged; with no vertices they stay null.
    if (bounds == null) {
      int vertices = (int) (coords.length / 2F);
      for (int i = 0; i < vertices; i++) {
        double x = coords[i * 2];
        double y = coords[i * 2 + 1];

        if (bounds == null) {
          bounds = new Rectangle((float) x, (float) y, 0, 0);
          continue;
        }
        // Example: first vertex (2,3) gives a zero-size rectangle at (2,3); vertex (0,5) moves x
        // to 0 and widens by 2, then height grows to 2, giving (0,3,2,2).
        if (x < bounds.x) {
          bounds.width += (bounds.x - x);
          bounds.x = (float) x;
        }
        if (y < bounds.y) {
          bounds.height += (bounds.y - y);
          bounds.y = (float) y;
        }
        if (x > bounds.x + bounds.width) {
          bounds.width = (float) (x - bounds.x);
        }
        if (y > bounds.y + bounds.height) {
          bounds.height = (float) (y - bounds.y);
        }
      }
    }

    return bounds;
  }

  public boolean contains(double x, double y) {
    return PointInPolygon.contains(x, y, coords);
  }
}
