/*
 * A road that can pick uniformly random x and z positions within its bounds.
 */
package yo.lib.yogl.town.street;

public class Street extends Road {

    public Street(float x1, float x2, float z1) {
        this(x1, x2, z1, Float.NaN);
    }

    public Street(float x1, float x2, float z1, float z2) {
        super(x1, x2, z1, z2);
    }

    public float randomiseX() {
        return (float) (x1 + (x2 - x1) * Math.random());
    }

    public float randomiseZ() {
        // This gives a z between z2 and z1. For example, z1 = 10 and z2 = 4 give a value in [4,
        // 10).
        return (float) (z2 + (z1 - z2) * Math.random());
    }
}
