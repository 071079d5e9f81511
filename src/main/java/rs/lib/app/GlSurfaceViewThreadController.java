/*
 * A thread controller that forwards queued runnables to a GLSurfaceView. After dispose it drops
 * each runnable and reports an analytics assertion carrying the current stack trace.
 */
package rs.lib.app;

import android.opengl.GLSurfaceView;

import rs.lib.Logger;
import rs.lib.util.CoreUtil;

/**
 * Queues events on the GLSurfaceView thread.
 */

public class GlSurfaceViewThreadController extends ThreadControllerBase {
    private GLSurfaceView myView;

    public GlSurfaceViewThreadController (GLSurfaceView view) {
        myView = view;
    }

    @Override
    public void dispose() {
        myView = null;
        super.dispose();
    }

    @Override
    public void queueEvent(Runnable r) {
        // The field is read once into a local, so the null check and the call use the same
        // reference even if dispose runs meanwhile.
        GLSurfaceView view = myView;
        if(view == null) {
            Logger.analyticsAssertLabeled("GLSurfaceViewThreadController.queueEvent(), myView is null", CoreUtil.getStackTraceString(new RuntimeException()));
            return;
        }
        view.queueEvent(r);
    }
}
