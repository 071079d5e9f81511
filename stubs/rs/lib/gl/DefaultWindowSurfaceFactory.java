// Stand-in for the engine's default EGL window surface factory (GL host, not served); creates
// nothing.
package rs.lib.gl;

public class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {
}
