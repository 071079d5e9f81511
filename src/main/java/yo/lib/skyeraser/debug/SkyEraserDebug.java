/*
 * One static, writable flag, false until some code sets it.
 */
package yo.lib.skyeraser.debug;

/**
 * Debug switch of the sky eraser; the host turns it on in its debug setup.
 */
public class SkyEraserDebug {
    public static boolean enabled = false;
}
