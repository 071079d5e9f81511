/*
 * A thread controller that hands queued runnables to a GL wallpaper engine. After dispose clears
 * the engine, further runnables are dropped silently.
 */
package rs.lib.app;

import rs.lib.gl.GLWallpaperService.GLEngine;

/**
 * Queues events on the GL engine's thread.
 */
public class GlRendererThreadController extends ThreadControllerBase {
    private GLEngine glView;

    public GlRendererThreadController(GLEngine view) {
        this.glView = view;
    }

    @Override
    public void dispose() {
        glView = null;
        super.dispose();
    }

    @Override
    public void queueEvent(Runnable r) {
        // The field is read into a local once, so a dispose between the null check and the call
        // cannot null it.
        GLEngine view = glView;
        if(view == null) {
            return;
        }
        view.queueEvent(r);
    }
}
