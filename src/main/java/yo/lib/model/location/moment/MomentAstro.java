/*
 * Keeps one SunMoonState for the host model and recomputes it lazily. Listeners on the moment and
 * the location, and the optional minute timer, only mark the state invalid and set astro in the
 * host's requested delta. apply() or isNight() does the computing.
 */
package yo.lib.model.location.moment;

import rs.lib.astro.SunMoonState;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;

import yo.lib.model.location.LocationInfo;

/**
 * Sun and moon in the sky of the model's location at the model's moment. Recomputed in apply()
 * after the moment or the location changed; with live tracking the sky also moves once a minute
 * while the moment is live.
 */
public class MomentAstro {
	/**
	 * One minute in ms, the live tick period.
	 */
	private static final long LIVE_TRACKING_PERIOD_MS = 60 * 1000;

	public SunMoonState sunMoonState = new SunMoonState();

	private MomentModel myHost;
	private SunMoonStateComputer myComputer = new SunMoonStateComputer();
	private boolean myIsEnabled = false;
	private boolean myIsValid = false;
	private boolean myIsLiveTracking = false;
	private DelayTimer myLiveTimer;

	private EventListener onChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			invalidate();
		}
	};

	private EventListener onLiveTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// A fixed moment does not move with the clock, so only a live one is invalidated.
			if (myHost.moment.isLive()) invalidate();
		}
	};

	public MomentAstro(MomentModel host) {
		myHost = host;
	}

	public void dispose() {
		// Both switches go off, so no listener or timer keeps a reference to this object.
		setEnabled(false);
		setLiveTracking(false);
	}

	public void setEnabled(boolean v) {
		if (myIsEnabled == v) return;
		myIsEnabled = v;
		if (v) {
			myHost.moment.onChange.addListener(onChange);
			myHost.location.onChange.addListener(onChange);
			// The moment or the location may have changed while disabled, so the state is marked
			// stale at once.
			invalidate();
		} else {
			myHost.moment.onChange.removeListener(onChange);
			myHost.location.onChange.removeListener(onChange);
		}
	}

	public void setLiveTracking(boolean v) {
		if (myIsLiveTracking == v) return;
		myIsLiveTracking = v;
		if (v) {
			// A new timer each time tracking starts; turning tracking off stops and drops it.
			myLiveTimer = new DelayTimer(LIVE_TRACKING_PERIOD_MS);
			myLiveTimer.onTick.addListener(onLiveTick);
			myLiveTimer.start();
		} else {
			myLiveTimer.onTick.removeListener(onLiveTick);
			myLiveTimer.stop();
			myLiveTimer = null;
		}
	}

	public void invalidate() {
		myIsValid = false;
		myHost.requestDelta().astro = true;
	}

	/**
	 * Without location info the previous state is kept.
	 */
	public void apply() {
		if (myIsValid) return;
		LocationInfo info = myHost.location.getInfo();
		if (info == null) return;
		// Set only once info exists; without it the flag stays false and the next call tries
		// again.
		myIsValid = true;
		myComputer.setTime(myHost.moment.getGmt());
		myComputer.computeState(info.getEarthPosition(), sunMoonState);
	}

	/**
	 * Night is when the sun is below the horizon, as in Location.isNightAtGmt().
	 */
	public boolean isNight() {
		apply();
		return sunMoonState.sunPoint.elevation < 0;
	}
}
