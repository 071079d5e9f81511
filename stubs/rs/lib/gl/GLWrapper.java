// Stand-in for the engine's GL wrapper hook (GL host, not served); never called.
package rs.lib.gl;

public interface GLWrapper {
}
