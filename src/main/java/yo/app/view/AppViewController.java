/*
 * Routes Back presses and surface taps of the main screen. Both are handed to the GL thread rather
 * than run on the caller's thread. start() subscribes to the surface view's touch events, so the
 * view must exist first. dispose() unsubscribes and drops the fragment, after which no other
 * method may be used.
 */
package yo.app.view;

import android.view.MotionEvent;

import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;

import yo.activity.MainController;
import yo.activity.MainFragment;

/**
 * The main screen's UI once the app has started: Back first closes what covers the landscape or returns the
 * time to live; a tap on the surface runs tapCallback on the GL thread.
 */
public class AppViewController {
	public Runnable tapCallback;
	private MainFragment fragment;
	private final CompositeTask deferredLoader = new CompositeTask();
	private final EventListener touchListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TouchInputEvent e = (TouchInputEvent) event;
			// tapCallback is read once into a local, so a null set between the check and the
			// queueing cannot reach queueEvent.
			Runnable callback = tapCallback;
			// Only ACTION_UP counts as a tap. Downs and moves are ignored.
			if (callback == null || e.getAction() != MotionEvent.ACTION_UP) return;
			fragment.getMainController().glThreadController.queueEvent(callback);
		}
	};

	public AppViewController(MainFragment fragment) {
		this.fragment = fragment;
		deferredLoader.setName("AppViewController.deferredLoader");
	}

	public void start() {
		fragment.getMainController().getView().surfaceView.touchEvent.add(touchListener);
	}

	public void dispose() {
		MainController controller = fragment.getMainController();
		// Each link in the chain may already be gone during teardown, so the listener is only
		// removed when the surface view is still reachable.
		if (controller != null && controller.getView() != null && controller.getView().surfaceView != null) {
			controller.getView().surfaceView.touchEvent.remove(touchListener);
		}
		fragment = null;
	}

	/**
	 * @return true when Back was used here
	 */
	public boolean handleBackPressed() {
		final ScreenController screenController = fragment.getMainController().getScreenController();
		if (screenController == null) return false;
		boolean open = screenController.isOpen();
		// Nothing is open and the time is live, so Back has nothing to undo here and is left to
		// the caller.
		if (!open && fragment.getMainController().getModel().getMomentModel().moment.isLive()) return false;
		// The result of handleBack is not awaited. true is returned as soon as the work is queued
		// on the GL thread.
		fragment.getMainController().glThreadController.queueEvent(new Runnable() {
			@Override
			public void run() {
				screenController.handleBack();
			}
		});
		return true;
	}

	/**
	 * What the startup leaves for later (RestartGuide starts it); nothing is left for later in this build.
	 */
	public CompositeTask getDeferredLoader() {
		return deferredLoader;
	}
}
