/*
 * A single-method callback that supplies a pan value on demand.
 */
package rs.lib.sound;

/**
 * Gives the pan of a sound that is about to start, -1 (left) to 1 (right).
 */
public interface PanProvider {
    float run();
}
