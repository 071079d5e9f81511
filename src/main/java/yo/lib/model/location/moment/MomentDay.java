/*
 * Caches per-day facts of the host moment and location, computed lazily. Listeners on the moment,
 * the location and a MomentTicker only invalidate, which also marks day in the host's requested
 * delta, and every getter calls apply() before reading. apply() does nothing while valid or
 * without location info; otherwise it recomputes everything in one pass and dispatches onChange.
 * The listeners work only after setEnabled(true), and dispose() removes them.
 */
package yo.lib.model.location.moment;

import java.util.Calendar;

import rs.lib.astro.EarthPosition;
import rs.lib.astro.SunMoonState;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.astro.SunRiseSetTime;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.MomentTicker;
import rs.lib.time.TimeUtils;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherPoint;

/**
 * Facts of the local day of the model's moment at its location: date and week day, season,
 * notable dates, sunrise and sunset, whether the moon grows, and the forecast temperature range.
 * Recomputed in apply(), which the getters call, once the moment moved to another day or the
 * location changed; onChange is dispatched then.
 */
public class MomentDay {
	/**
	 * Dispatched with null at the end of each recompute.
	 */
	public Signal onChange = new Signal();

	private MomentModel myHost;
	private boolean myIsEnabled = false;
	private boolean myIsValid = false;
	private MomentTicker myTicker;
	/**
	 * When set, overrides every other season source until cleared with null.
	 */
	private String myDebugSeasonId;
	private long myDate;
	private String mySeasonId;
	private SunRiseSetTime mySunRiseSetTime;
	private SunRiseSetTime mySunHumanDarkTime;
	private boolean myIsMoonGrowing;
	private TemperaturePointRange myTemperatureRange;

	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Only a move to another local day invalidates: shifting the moment from 09:00 to
			// 18:00 of the same day keeps the cached facts.
			if (TimeUtils.daysBetween(myDate, myHost.moment.getLocalDate()) != 0) invalidate();
		}
	};

	private EventListener onInvalidatingChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			invalidate();
		}
	};

	public MomentDay(MomentModel host) {
		myHost = host;
	}

	public void dispose() {
		setEnabled(false);
	}

	public void setEnabled(boolean v) {
		if (myIsEnabled == v) return;
		myIsEnabled = v;
		if (v) {
			myHost.moment.onChange.addListener(onMomentChange);
			myHost.location.onChange.addListener(onInvalidatingChange);
			// a live moment passes midnight without a change of its own
			myTicker = new MomentTicker(myHost.moment);
			myTicker.onTick.addListener(onInvalidatingChange);
			// myDate is unset at first, so the state is forced stale rather than left to the date
			// check.
			invalidate();
		} else {
			myHost.moment.onChange.removeListener(onMomentChange);
			myHost.location.onChange.removeListener(onInvalidatingChange);
			myTicker.onTick.removeListener(onInvalidatingChange);
			myTicker.dispose();
			myTicker = null;
		}
	}

	public void invalidate() {
		myIsValid = false;
		myHost.requestDelta().day = true;
	}

	/**
	 * Without location info nothing is computed.
	 */
	public void apply() {
		if (myIsValid) return;
		LocationInfo info = myHost.location.getInfo();
		if (info == null) return;
		myIsValid = true;
		EarthPosition position = info.getEarthPosition();
		float timeZone = myHost.moment.getTimeZone();
		myDate = myHost.moment.getLocalDate();

		mySeasonId = myDebugSeasonId;
		if (mySeasonId == null) mySeasonId = myHost.location.getSeasonId();
		if (mySeasonId == null) {
			SeasonMap map = info.getSeasonMap();
			// findSeasonIndex gives the position of myDate's season in the map's sequence, and
			// that entry carries the id.
			mySeasonId = map.getSequence().get(map.findSeasonIndex(myDate)).seasonId;
		}

		mySunRiseSetTime = new SunRiseSetTime(position, myDate, timeZone, "sun");
		// The same computation with civil twilight instead of the sun's own rise and set.
		mySunHumanDarkTime = new SunRiseSetTime(position, myDate, timeZone, "civilianTwilight");

		// the moon grows when more of it is lit 12 hours later
		SunMoonStateComputer computer = new SunMoonStateComputer();
		SunMoonState state = new SunMoonState();
		long gmt = myHost.moment.getGmt();
		computer.setTime(gmt);
		computer.computeState(position, state);
		// The state object is reused below, so the current phase is copied out first.
		double phase = state.moonPhase;
		// 12 hours is 43,200,000 ms after the current GMT.
		computer.setTime(gmt + 12 * 3600 * 1000L);
		computer.computeState(position, state);
		myIsMoonGrowing = state.moonPhase > phase;

		// Local midnight of the day converted to GMT, so the forecast search covers exactly that
		// local day, 24 hours long.
		long gmtStart = TimeUtils.toGmt(myDate, timeZone);
		myTemperatureRange = findForecastTemperatureRangeGmtForGmtRange(gmtStart, gmtStart + 24 * 3600 * 1000L);
		// The search works in GMT; the found range is moved to local time for callers.
		if (myTemperatureRange != null) myTemperatureRange.toLocalTime(timeZone);

		onChange.dispatch(null);
	}

	/**
	 * Start of the local day, in local time.
	 */
	public long getDate() {
		apply();
		return myDate;
	}

	/**
	 * 0 for Sunday to 6 for Saturday.
	 */
	public int getWeekDay() {
		apply();
		// Calendar counts Sunday as 1 and Saturday as 7, so subtracting SUNDAY gives 0 to 6.
		return TimeUtils.getDayOfWeek(myDate) - Calendar.SUNDAY;
	}

	public boolean isWeekend() {
		apply();
		return myHost.location.getInfo().isWeekend(myDate);
	}

	/**
	 * The debug season, else the season forced for the location, else the season of the location's
	 * season map on this day.
	 */
	public String getSeasonId() {
		apply();
		return mySeasonId;
	}

	public void setDebugSeasonId(String seasonId) {
		// Invalidated so the next getter applies the new override; null returns to the normal
		// season sources.
		myDebugSeasonId = seasonId;
		invalidate();
	}

	/**
	 * 1 Halloween (October 31), 2 St. Valentine's Day (February 14), 3 April Fools' Day (April 1),
	 * 4 Easter Sunday (Western date).
	 */
	public boolean isNotableDate(int id) {
		apply();
		// Compared with Calendar constants, so months count from 0 for January.
		int month = TimeUtils.getMonth(myDate);
		int day = TimeUtils.getDayOfMonth(myDate);
		switch (id) {
			case 1:
				return month == Calendar.OCTOBER && day == 31;
			case 2:
				return month == Calendar.FEBRUARY && day == 14;
			case 3:
				return month == Calendar.APRIL && day == 1;
			case 4:
				// anonymous Gregorian algorithm
				int y = TimeUtils.getYear(myDate);
				int a = y % 19, b = y / 100, c = y % 100, d = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3;
				int h = (19 * a + b - d - g + 15) % 30, i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7;
				int m = (a + 11 * h + 22 * l) / 451;
				int easterMonth = (h + l - 7 * m + 114) / 31;
				int easterDay = (h + l - 7 * m + 114) % 31 + 1;
				// The algorithm's month counts from 1, hence the minus one to match Calendar's
				// 0-based month.
				return month == easterMonth - 1 && day == easterDay;
		}
		return false;
	}

	public SunRiseSetTime getSunRiseSetTime() {
		apply();
		return mySunRiseSetTime;
	}

	/**
	 * Dawn and dusk when it is too dark for people outside: the civil twilight.
	 */
	public SunRiseSetTime getSunHumanDarkTime() {
		apply();
		return mySunHumanDarkTime;
	}

	public boolean isMoonGrowing() {
		apply();
		return myIsMoonGrowing;
	}

	/**
	 * Forecast temperature extremes of the day, in local time; null without forecast.
	 */
	public TemperaturePointRange getTemperatureRange() {
		apply();
		return myTemperatureRange;
	}

	/**
	 * Extremes of the forecast points that overlap the GMT range, in GMT; null when none does.
	 */
	public TemperaturePointRange findForecastTemperatureRangeGmtForGmtRange(long gmtStart, long gmtEnd) {
		ForecastWeather forecast = myHost.location.weather.forecast;
		TemperaturePointRange range = new TemperaturePointRange(null, null);
		for (WeatherPoint point : forecast.forecastPoints) {
			// Points that only touch the range, ending at gmtStart or starting at gmtEnd, are left
			// out; a point starting before gmtStart is counted at gmtStart.
			if (point.getEnd() <= gmtStart || point.getStart() >= gmtEnd) continue;
			range.expand(Math.max(point.getStart(), gmtStart), point.getWeather().temperature.getValue());
		}
		return range.min == null ? null : range;
	}
}
