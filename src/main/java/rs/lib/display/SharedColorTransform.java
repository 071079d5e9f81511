/*
 * getInstance creates the instance on its first call and returns that same instance afterwards, so
 * every caller writes into the same eight floats.
 */
package rs.lib.display;

/**
 * One colour transform buffer shared by code that fills it right before applying it; whoever uses
 * it must not keep its content across calls.
 */
public class SharedColorTransform {
    private static SharedColorTransform ourInstance;
    public final float[] transform = new float[8];

    public static SharedColorTransform getInstance() {
        if (ourInstance == null) ourInstance = new SharedColorTransform();
        return ourInstance;
    }
}
