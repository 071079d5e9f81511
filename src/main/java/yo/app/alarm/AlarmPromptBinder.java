/*
 * Panel that mirrors the app's paused state onto the GL thread. While on stage it listens to the
 * app's pause and resume signals on the main thread. Each signal reads isPaused there and posts
 * setPaused to the GL thread, which calls deferredCall.retry only when the state flips.
 */
package yo.app.alarm;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.app.App;

public class AlarmPromptBinder extends LandscapePanel {
	private EventListener pauseListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updatePaused();
		}
	};
	private EventListener resumeListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			updatePaused();
		}
	};
	/**
	 * Starts paused, so the first update that sees a running app triggers retry(true).
	 */
	private boolean paused = true;
	private App app;
	
	public AlarmPromptBinder(App app) {
		super(app.getView().screen.yoStage);
		this.app = app;
	}
	
	@Override
	public void doDispose() {
		super.doDispose();
		// app is cleared on the main thread, where the stage-added runnable checks it for null
		// before subscribing.
		rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				AlarmPromptBinder.this.app = null;
			}
		});
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (AlarmPromptBinder.this.app == null) return;
				AlarmPromptBinder.this.app.pauseSignal.addListener(pauseListener);
				AlarmPromptBinder.this.app.resumeSignal.addListener(resumeListener);
				updatePaused();
			}
		});
	}
	
	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				AlarmPromptBinder.this.app.pauseSignal.removeListener(pauseListener);
				AlarmPromptBinder.this.app.resumeSignal.removeListener(resumeListener);
			}
		});
	}
	
	private void updatePaused() {
		// Read on the calling thread and captured as final so the GL runnable applies that
		// snapshot.
		final boolean paused = app.isPaused();
		app.glThreadController.post(new Runnable() {

			@Override
			public void run() {
				setPaused(paused);
			}
		});
	}
	
	private void setPaused(boolean paused) {
		// Repeated signals with the same state do nothing.
		if (this.paused == paused) {
			return;
		}
		this.paused = paused;
		updateView();
	}
	
	private void updateView() {
		// Passes true while the app is running.
		deferredCall.retry(!this.paused);
	}

}
