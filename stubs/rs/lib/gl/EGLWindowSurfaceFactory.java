// Stand-in for the engine's EGL window surface factory type (GL host, not served); the stand-in
// GLThread holds it but creates no surface.
package rs.lib.gl;

public interface EGLWindowSurfaceFactory {
}
