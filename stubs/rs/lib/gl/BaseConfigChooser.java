// Stand-in for the engine's EGL config choosers (GL host, not served): they only carry the
// requested settings, no EGL config is chosen.
package rs.lib.gl;

public class BaseConfigChooser implements EGLConfigChooser {

    public static class SimpleEGLConfigChooser extends BaseConfigChooser {
        public final boolean withDepthBuffer;
        public final int renderMode;

        public SimpleEGLConfigChooser(boolean withDepthBuffer, int renderMode) {
            this.withDepthBuffer = withDepthBuffer;
            this.renderMode = renderMode;
        }
    }
}
