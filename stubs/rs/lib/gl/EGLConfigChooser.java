// Stand-in for the engine's EGL config chooser type (GL host, not served); the stand-in GLThread
// holds it but no EGL is set up.
package rs.lib.gl;

public interface EGLConfigChooser {
}
