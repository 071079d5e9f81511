/*
 * Hosts a SceneRenderer named "skyeraser" on an OpenGL ES 2 surface, together with a
 * GlSurfaceViewThreadController bound to this view. When the renderer's createdSignal fires, the
 * view sets created and re-dispatches a "created" event through its own eventDispatcher. dispose
 * detaches that listener and disposes the renderer and then the controller, leaving both fields
 * null.
 */
package yo.lib.skyeraser;

import android.content.Context;
import android.opengl.GLSurfaceView;

import rs.lib.app.GlSurfaceViewThreadController;
import rs.lib.app.ThreadControllerBase;
import rs.lib.display.SceneRenderer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

public class SkyEraserView extends GLSurfaceView {
    private ThreadControllerBase threadController;
    private boolean paused;
    private EventListener createdListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            created = true;
            eventDispatcher.dispatch(new Event("created"));
        }
    };
    public Signal eventDispatcher;
    public SceneRenderer renderer;
    public boolean created;

    public SkyEraserView(Context context) {
        super(context);
        this.paused = false;
        this.eventDispatcher = new Signal();
        this.created = false;
        this.threadController = new GlSurfaceViewThreadController(this);
        // GLSurfaceView needs the client version before setRenderer, and the renderer needs the
        // thread controller, so these three steps run in this order.
        setEGLContextClientVersion(2);
        this.renderer = new SceneRenderer(this.threadController, "skyeraser");
        this.renderer.createdSignal.addListener(this.createdListener);
        setRenderer(this.renderer);
        // Frames are drawn without requestRender calls.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    /**
     * After this, renderer and getThreadController() return null, so the view must not be drawn or
     * resumed again.
     */
    public void dispose() {
        this.renderer.createdSignal.removeListener(this.createdListener);
        this.renderer.dispose();
        this.renderer = null;
        this.threadController.dispose();
        this.threadController = null;
    }

    @Override
    public void onPause() {
        this.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        if (this.paused) {
            this.paused = false;
        }
        super.onResume();
    }

    public ThreadControllerBase getThreadController() {
        return this.threadController;
    }
}
