/*
 * Puts the prompt layout's side buttons into initial-search mode on the GL thread when the guide
 * starts, and finishes the guide once the location manager reports a fixed home id. A tap on those
 * buttons detaches the tap listener and drops the controller reference. Pausing stops a
 * single-tick 5000 ms timer, and resuming restarts it while no home is fixed. When that timer
 * ticks it re-enters search mode, unless a controller is still held. Cleanup removes the change
 * listener, stops the timer and, on the GL thread, detaches the tap listener.
 */
package yo.activity.guide;

import yo.host.Host;
import yo.lib.model.location.LocationManager;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;
import yo.app.alarm.LocationButtonController;

public class InitialLocationSearchGuide extends Guide {
	private LocationButtonController buttonController;
	private final EventListener timerListener = new EventListener() {
		public void onEvent(Event event) {
			getApp().glThreadController.post(new Runnable(){
				@Override
				public void run() {
					if (InitialLocationSearchGuide.this.stopped) return;
					// A held controller means search mode is still active with the tap listener
					// attached. It is cleared only by a tap or by cleanup, so search mode is not
					// entered twice.
					if (buttonController != null) return;
					buttonController = getApp().getView().screen.getPromptLayoutController().getSideButtons();
					buttonController.enterInitialSearch();
					buttonController.onTap.add(buttonActionListener);

				}
			});
		}
	};


	private EventListener homeSelectedListener = new EventListener() {
		public void onEvent(Event event) {
			// Any location manager change fires this listener, but only a non-null fixed home id
			// counts as the selection that ends the guide.
			boolean locationSelected = Host.getInstance().getModel().getLocationManager().getFixedHomeId() != null;
			if (locationSelected) {
				onHomeSelected();
			}
		}
	};
	private EventListener buttonActionListener = new EventListener() {
		@Override
		public void onEvent (Event e) {
			Logger.log("onLocationButtonAction()");
			// Unsubscribing and clearing the reference lets a later timer tick enter search mode
			// again.
			buttonController.onTap.remove(buttonActionListener);
			buttonController = null;
		}
	};


	private DelayTimer searchTimer;

	public InitialLocationSearchGuide(GuideManager guideManager) {
		super(guideManager);
		// Single tick after 5000 ms, re-entering search mode after the guide was paused.
		searchTimer = new DelayTimer(5000, 1);
		searchTimer.onTick.add(timerListener);
	}

	@Override
	protected void onStart() {
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		// With a home already chosen there is nothing to search for, so the guide logs a failure
		// and ends at once without registering any listener.
		if (locationManager.getFixedHomeId() != null) {
			Logger.failWith("InitialLocationSearchGuide.doStart(), homeId is already selected");
			finish();
			return;
		}
		locationManager.onChange.add(homeSelectedListener);
		getApp().glThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (InitialLocationSearchGuide.this.stopped) return;
				// A start must find no controller held; one left over from an earlier start throws
				// instead of being entered again.
				if (buttonController != null) throw new RuntimeException("unexpected state, myButtonController != null");
				buttonController = getApp().getView().screen.getPromptLayoutController().getSideButtons();
				buttonController.enterInitialSearch();
				buttonController.onTap.add(buttonActionListener);
			}
		});
	}

	@Override
	protected void onCleanup() {
		Host.getInstance().getModel().getLocationManager().onChange.remove(homeSelectedListener);
		if (searchTimer.isRunning()) searchTimer.stop();
		getApp().glThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (InitialLocationSearchGuide.this.stopped) return;
				if (buttonController == null) return;
				buttonController.onTap.remove(buttonActionListener);
				buttonController = null;
			}
		});
	}

	@Override
	protected void onFinish() {
	}

	@Override
	protected void onPaused() {
		searchTimer.stop();
	}

	@Override
	protected void onResumed() {
		if (Host.getInstance().getModel().getLocationManager().getFixedHomeId() == null) {
			// Resets the timer before starting it, so any earlier countdown is dropped in favour
			// of a fresh one.
			searchTimer.cancel();
			searchTimer.start();
		}
	}

	private void onHomeSelected() {
		Logger.log("InitialLocaitonSearchGuide.onHomeSelected()");
		finish();
	}
}
