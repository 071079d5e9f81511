/*
 * A fixed table of 25 window rectangles stored as 100 numbers. The first 21 form three rows of
 * seven, 6 units apart in x and 10 in y. The last 4 form a two-by-two block.
 */
package yo.lib.yogl.buildings;

/**
 * Window rectangles of the distant buildings, four values each: x, y, width, height in vector
 * units. BuildingWindowsPart skips the first 21 rectangles.
 */
public class WindowData {
    public static final double[] rects = new double[] {
        0, 0, 4, 6, 6, 0, 4, 6, 12, 0, 4, 6, 18, 0, 4, 6, 24, 0, 4, 6, 30, 0, 4, 6, 36, 0, 4, 6,
        0, 10, 4, 6, 6, 10, 4, 6, 12, 10, 4, 6, 18, 10, 4, 6, 24, 10, 4, 6, 30, 10, 4, 6, 36, 10, 4, 6,
        0, 20, 4, 6, 6, 20, 4, 6, 12, 20, 4, 6, 18, 20, 4, 6, 24, 20, 4, 6, 30, 20, 4, 6, 36, 20, 4, 6,
        60, 0, 4, 6, 66, 0, 4, 6, 60, 10, 4, 6, 66, 10, 4, 6
    };
}
