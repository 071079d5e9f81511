// Stand-in for the engine's EGL context factory type (GL host, not served); the stand-in
// GLThread holds it but creates no context.
package rs.lib.gl;

public interface EGLContextFactory {
}
