/*
 * A GL surface that hosts the app's SceneRenderer, passes touches to the stage on the GL thread
 * and can defer GL pauses. When Logger.ready holds, onPause only marks the view paused. The
 * renderer's next before-frame signal then posts a main-thread task that does the real pause if
 * the view is still paused. onResume resumes GL only when that pause actually happened, and the
 * renderer's created signal sets created and is sent on as createdEvent.
 */
package yo.app.stage;

import android.annotation.TargetApi;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.app.GlSurfaceViewThreadController;
import rs.lib.app.ThreadControllerBase;
import rs.lib.display.SceneRenderer;
import rs.lib.display.Stage;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.host.Host;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AppSurfaceView extends GLSurfaceView {
	private EventListener createdListener = new EventListener() {
		public void onEvent(Event e) {
			created = true;
			createdEvent.dispatch(new Event("created"));
		}
	};
	// Applies a deferred pause on the main thread once the next frame starts
	private EventListener pauseListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			App.getInstance().mainThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					// A resume that arrives before this task runs clears paused, so the GL pause
					// is skipped entirely.
					if (!paused) return;
					if (pauseApplied) return;
					pauseApplied = true;
					AppSurfaceView.super.onPause();

				}
			});
		}
	};
	public SceneRenderer renderer;
    public Signal touchEvent = new Signal();
	private yo.app.App app;
	private boolean paused = false;
	private boolean pauseApplied = false;
	public Signal createdEvent = new Signal();
	public boolean created = false;
	private ThreadControllerBase threadController;

	public AppSurfaceView(yo.app.App app) {
		super(app.getContext());
		this.app = app;

        threadController = new GlSurfaceViewThreadController(this);
        setEGLContextClientVersion(2);
		renderer = new SceneRenderer(threadController, "app");
        renderer.beforeFrameSignal.addListener(pauseListener);
        renderer.running = Logger.cleanupDone;
        renderer.createdSignal.addListener(createdListener);

        try {
            // Asks for 8 bits each of red, green, blue and alpha, no depth buffer and a 1-bit
            // stencil. A failure is stored as the host's startupError rather than stopping
            // construction.
            super.setEGLConfigChooser(8, 8, 8, 8, 0, 1);
		} catch (Exception e) {
			Host.getInstance().startupError = e;
		}
		setRenderer(renderer);
		setRenderMode(RENDERMODE_CONTINUOUSLY);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Logger.initialized) {
			setPreserveEGLContextOnPause(true);
		}

	}
	
	public void dispose() {
	    renderer.beforeFrameSignal.removeListener(pauseListener);
	    renderer.createdSignal.removeListener(createdListener);
	    renderer.dispose();
	    renderer = null;
	    // Touch tasks that are already queued check this for null and skip the stage once the view
	    // is disposed.
	    threadController = null;
	}
	
	@Override
	public void onPause() {
		paused = true;
		if (!Logger.ready) {
			super.onPause();
		}
	}
	
	@Override
	public void onResume() {
		if (paused) paused = false;
		// GL is resumed only if it was really paused, either directly by onPause or later by the
		// deferred task.
		if (!Logger.ready || pauseApplied) {
			super.onResume();			
			pauseApplied = false;
		}
	}

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The event is copied because the queued task runs later on the GL thread, and the
        // framework may reuse the original after this method returns.
        final MotionEvent motionCopy = MotionEvent.obtain(motionEvent);
        final long timestamp = System.currentTimeMillis();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (threadController == null) return;
                Stage stage = app.getView().getStage();
                if (stage == null) return;
                stage.handleMotionEvent(motionCopy, timestamp);
                motionCopy.recycle();
            }
        });
        // Listeners of touchEvent get the original event at once, on the calling thread, with
        // their own timestamp.
        touchEvent.dispatch(new TouchInputEvent(motionEvent, System.currentTimeMillis()));
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

	public ThreadControllerBase getThreadController() {
		return threadController;
	}
}
