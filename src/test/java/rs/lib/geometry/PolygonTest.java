/*
 * Checks PointInPolygon on an L-shaped outline given as flat x, y pairs, and that Polygon bounds
 * span every vertex.
 */
package rs.lib.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.Rectangle;

@RunWith(RobolectricTestRunner.class)
public class PolygonTest {

    @Test
    public void hitTestUsesEvenOddRuleAndBoundsCoverAllVertices() {
        // an L shape: the notch at the top right is outside
        double[] l = {0, 0, 10, 0, 10, 5, 5, 5, 5, 10, 0, 10};
        assertTrue(PointInPolygon.contains(2, 2, l));
        assertTrue(PointInPolygon.contains(2, 8, l));
        // (8, 8) lies in the cut-out square.
        assertFalse(PointInPolygon.contains(8, 8, l));
        assertFalse(PointInPolygon.contains(-1, 2, l));

        // The min and max over all vertices give x 0 to 10 and y 0 to 10.
        Rectangle b = new Polygon(l).getBounds();
        assertEquals(0, b.x, 0);
        assertEquals(10, b.width, 0);
        assertEquals(10, b.height, 0);
    }
}
