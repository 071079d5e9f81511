/*
 * Keeps a time-and-weather snapshot for one location and batches its changes into a single
 * "change" event on onChange. The first setEnabled call builds the moment, weather, weather
 * controller, astro and day components; later calls switch those components on or off together and
 * subscribe to or unsubscribe from the location. Components and listeners call requestDelta to set
 * flags on one shared MomentModelDelta and to schedule the deferred validate task. validate
 * applies the weather controller, astro and day in that order, then dispatches the accumulated
 * delta. The model expects to run on the thread that constructed it and logs a mismatch otherwise.
 */
package yo.lib.model.location.moment;

import rs.lib.Logger;
import rs.lib.app.DeferredTask;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.model.MomentWeather;

public class MomentModel extends EventDispatcher {
	/**
	 * Shared across instances and only incremented, so each model gets a distinct uin that appears
	 * in its task name and log messages.
	 */
	private static long ourCounter;
	public Location location;
	public Moment moment;
	public MomentAstro astro;
	public MomentWeather weather;
	public MomentWeatherController weatherController;
	public MomentDay day;
	private long myUin;
	private String myName;
	public Signal onChange;
	private DeferredTask myValidateAction;
	/**
	 * Changes gathered since the last dispatch; null means nothing is pending.
	 */
	private MomentModelDelta myDelta = null;
	private boolean myIsEnabled = false;
	private ObjectEvent myCurrentEvent; //current change event with the data
	final private Thread myThread;

	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent (Event e) {
			LocationDelta delta = (LocationDelta)((ObjectEvent)e).payload;
			// dispatchChange passes the new time zone to the moment's own listeners, so the
			// weather controller also sets delta.moment and recomputes.
			if (delta.all || delta.info) {
				LocationInfo info = location.getInfo();
				if (info == null) {
					throw new RuntimeException("info is null, id=" + location.getId() + ", resolvedId=" + location.getResolvedId());
				}
				
				moment.setTimeZone(info.getTimeZone());
				moment.dispatchChange();
				MomentModelDelta mmd = requestDelta();
				mmd.location = delta;
			}
			// Any new weather for the location is treated as a full change of the model.
			if (delta.weather != null) {
				requestDelta().all = true;
			}
		}
	};

	private Runnable validate = new Runnable() {
		@Override
		public void run () {
			if (myThread != Thread.currentThread()) Logger.logSevere("Thread mismatch, myThread="+myThread+", currentThread="+Thread.currentThread());

			weatherController.apply();
			astro.apply();
			day.apply();
			
			// The components are applied even when no delta is pending, so they are refreshed
			// before this early return.
			if (myDelta == null) {
				String message = "MomentModel.validate(), myDelta is null, uin=" + myUin;
				Logger.logSevere(message);
				return;
			}
			myCurrentEvent = new ObjectEvent("change", myDelta);
			// Cleared before dispatching, so a listener that calls requestDelta gets a fresh delta
			// and schedules another validation instead of changing the event being delivered.
			myDelta = null;
			onChange.dispatch(myCurrentEvent);
		}
	};
	
	public MomentModel (Location location, String name) {
		ourCounter++;
		myUin = ourCounter;
		myThread = Thread.currentThread();
		
		// Must exist before setEnabled below, because enabling calls requestDelta, which schedules
		// this task.
		myValidateAction = new DeferredTask(validate, "MomentModel.validate(), name=" + name + ", uin=" + myUin);
		myName = name;

		this.location = location;
		setEnabled(true);
		onChange = new Signal();
	}
	
	public void dispose () {
		onChange.removeAllListeners();
		setEnabled(false);
		
		// Cancel then dispose the deferred task so a pending validation does not run after
		// teardown.
		myValidateAction.cancel();
		myValidateAction.dispose();
		myValidateAction = null;
		
		// A null moment means the components were never built, so there is nothing more to
		// release.
		if (moment == null) return;
		// The controller is disposed before the weather object it writes into.
		weatherController.dispose();
		weatherController = null;
		moment = null;
		weather.dispose();
		weather = null;
		
		astro.dispose();
		astro = null;

		day.dispose();
		day = null;
	}

	public boolean getEnabled() {
		return myIsEnabled;
	}

	/**
	 * Enables or disables broadcasting changes
	 */
	public void setEnabled (boolean v) {
		if (myIsEnabled == v) return;
		myIsEnabled = v;
		// Components are created only once; later calls only toggle them.
		if (moment == null) {
			// creating components
			moment = new Moment();
			weather = new MomentWeather();
			weatherController = new MomentWeatherController(this, weather);
			astro = new MomentAstro(this);
			day = new MomentDay(this);
		}
		// A location that has no info yet gets its time zone later, through onLocationChange.
		if (v && location.getInfo() != null) {
			// applying persistent values
			moment.setTimeZone(location.getInfo().getTimeZone());
			moment.dispatchChange();
		}
		// applying appropriate state of the components according to the current status
		weatherController.setEnabled(v);
		astro.setEnabled(v);
		day.setEnabled(v);
		
		if (!v) {
			location.onChange.removeListener(onLocationChange);
		} else {
			location.onChange.addListener(onLocationChange);
			// Enabling marks everything as changed, so listeners receive one full refresh.
			requestDelta().all = true;
		}
	}

	/**
	 * Copies the given moment into this model's moment and dispatches its change.
	 */
	public void gotoMoment(Moment mmd) {
		moment.assign(mmd);
		moment.dispatchChange();
	}
	

	/**
	 * Triggers the pending validation through runNow on the deferred task instead of waiting for
	 * the schedule.
	 */
	public void apply() {
		myValidateAction.runNow();
	}
	
	public boolean isNight () {
		return astro.isNight();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Moment...\n");
		sb.append(moment.toString()).append("\n");
		sb.append("MomentWeather...\n");
		sb.append(weather.toString()).append("\n");
		return sb.toString();
	}

	public void invalidateAll() {
		requestDelta().all = true;
	}
	
	/**
	 * Every call reschedules validation and returns the same delta until validate consumes it, so
	 * several callers in one cycle merge their flags into one event. For example, a moment change
	 * followed by new location weather yields one delta with both moment and all set.
	 */
	public MomentModelDelta requestDelta () {
		if (myDelta == null) myDelta = new MomentModelDelta();
		myValidateAction.schedule();
		return myDelta;
	}

	public String getName () {
		return myName;
	}
}
