/*
 * Stateless static helpers. They allocate identity arrays, turn a 3x3 affine transform into a 4x4
 * matrix, and give the four-way min and max used for the bounds of quad corners.
 */
package rs.lib.display;

/**
 * Helpers for the 3x3 transform arrays of the display tree, stored row by row as
 * [a b c / d e f / 0 0 1], where c and f are the translation.
 */
public class Matrix3 {

    /**
     * A 4x4 identity: large enough for the projection matrix and for a 3x3 transform written by
     * the caller.
     */
    public static float[] create() {
        float[] m = new float[16];
        m[0] = 1;
        m[5] = 1;
        m[10] = 1;
        m[15] = 1;
        return m;
    }

    public static float[] identity() {
        // Nine floats with ones at indices 0, 4 and 8, the diagonal of a row-major 3x3 matrix.
        float[] m = new float[9];
        m[0] = 1;
        m[4] = 1;
        m[8] = 1;
        return m;
    }

    /**
     * Expands the 2D affine rows into a row-major 4x4 matrix, with z passed through unchanged.
     */
    public static void toMatrix4(float[] m3, float[] m4) {
        // Reads only the first six entries of m3 and assumes the bottom row is 0 0 1. The
        // translation entries c and f go to m4[3] and m4[7]; e.g. a shift of (10, 20) gives m4[3]
        // = 10 and m4[7] = 20.
        m4[0] = m3[0];
        m4[1] = m3[1];
        m4[2] = 0;
        m4[3] = m3[2];
        m4[4] = m3[3];
        m4[5] = m3[4];
        m4[6] = 0;
        m4[7] = m3[5];
        m4[8] = 0;
        m4[9] = 0;
        m4[10] = 1;
        m4[11] = 0;
        m4[12] = 0;
        m4[13] = 0;
        m4[14] = 0;
        m4[15] = 1;
    }

    public static float min(float a, float b, float c, float d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    public static float max(float a, float b, float c, float d) {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }
}
