// Stand-in for the engine's default EGL context factory (GL host, not served); creates nothing.
package rs.lib.gl;

public class DefaultContextFactory implements EGLContextFactory {
}
