// Stand-in for the engine's GL shader compiler (renderer back end, not served). It compiles
// nothing and returns shader name 0, so code that builds its own GL program runs without GL.
package rs.lib.display;

public class ShaderCompiler {
    public static int compileShader(String source, int type) {
        return 0;
    }
}
