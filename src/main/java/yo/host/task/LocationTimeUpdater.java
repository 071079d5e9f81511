/*
 * Tracks the location and moment shown by widgets and pulls them back to defaults with two delay
 * timers. setLocation copies the given moment, notifies listeners, and restarts the one-minute
 * timer for a non-live moment and the two-minute timer for a non-home location. Each timer's
 * listener clears the per-widget counters, sets the moment live and dispatches a change event.
 */
package yo.host.task;

import android.util.SparseIntArray;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.Moment;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;

import yo.host.Host;
import yo.host.WidgetMomentChangeEvent;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * Returns the moment to live time 1 min after it was set to a non-live one,<br>
 * and the location to home 2 min after another location was set
 */
public class LocationTimeUpdater {
	private EventListener resetListener = new EventListener() {

		@Override
		public void onEvent (Event event) {
			counters.clear();
			moment.goLive();
			notifyChanged();
		}
	};
	private EventListener homeListener = new EventListener() {
		@Override
		public void onEvent (Event event) {
			// If the location is already home, nothing is cleared or re-notified. Otherwise the
			// home info is looked up under its resolved id, and its time zone is applied before
			// the moment goes live.
			if (CoreUtil.equalsNullSafe(locationId, Location.ID_HOME)){
				return;
			}

			locationId = Location.ID_HOME;
			LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
			String resolvedId = locationManager.resolveId(locationId);
			LocationInfo info = LocationInfoCollection.geti().get(resolvedId);

			counters.clear();

			moment.setTimeZone(info.getTimeZone());
			moment.goLive();
			notifyChanged();
		}
	};
	public Signal changedSignal = new Signal();

	private String locationId = null;

	private Moment moment = new Moment();

	private DelayTimer updateTimer;

	private DelayTimer homeTimer;

	/**
	 * Each counter is responsible for the correspondent widget ID
	 */
	private SparseIntArray counters = new SparseIntArray();

	public LocationTimeUpdater () {
		locationId = Location.ID_HOME;
        // 1 min = 60000 ms
		updateTimer = new DelayTimer(60000, 1);
		updateTimer.onTick.addListener(resetListener);
		
		// two mins = 120000;
		homeTimer = new DelayTimer(120000, 1);
		homeTimer.onTick.addListener(homeListener);

	}

	public void setLocation (String value, Moment momentModel) {
		locationId = value;
		moment.assign(momentModel);
		notifyChanged();
		
		// Cancel followed by start restarts the full delay. For example, a non-live moment set at
		// 0 s and again at 50 s goes back to live at 110 s.
		if (!momentModel.isLive()) {
			updateTimer.cancel();
			updateTimer.start();
		} else {
			if (updateTimer.isRunning()) {
				updateTimer.stop();
			}
		}
		
		// The location works the same way: choosing a non-home location pushes the return to home
		// two minutes past that call.
		if (!CoreUtil.equalsNullSafe(value, Location.ID_HOME)) {
			homeTimer.cancel();
			homeTimer.start();
		} else {
			if (homeTimer.isRunning()) {
				homeTimer.stop();
			}
		}
	}

	private void notifyChanged () {
		// The event carries the updater's own moment object, so listeners see the same instance
		// that later calls change.
		WidgetMomentChangeEvent e = new WidgetMomentChangeEvent(locationId, moment);
		changedSignal.dispatch(e);
	}

	public String getLocationId () {
		return locationId;
	}

	public Moment getMoment () {
		return moment;
	}

	public int getCounter (int widgetId) {
		int counter = counters.get(widgetId, 0);
		return counter;
	}

	public void setCounter (int widgetId, int counter) {
		counters.put(widgetId, counter);
	}

}
