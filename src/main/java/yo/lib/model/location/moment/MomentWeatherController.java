/*
 * Decides which weather the host model shows for its moment: the location's current weather, its
 * forecast, a blend of the two, or nothing. Changes to the location, the moment, the debug weather
 * or the limited-days count call invalidate. invalidate clears the valid flag and sets
 * delta.weather on the host's pending delta. The host's scheduled validation then calls apply,
 * which recomputes once through update. update fills myWeather from the provider, lets any
 * provided debug fields override it, and only then applies myWeather.
 */
package yo.lib.model.location.moment;

import rs.lib.Logger;
import rs.lib.LoadError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Clouds;
import yo.lib.model.weather.model.part.Wind;

public class MomentWeatherController {
	private MomentModel myHost;
	private MomentWeather myWeather;
	
	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent (Event e) {
			invalidate();
		}
	};
	
	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent (Event e) {
			// A moment change sets the moment flag on the host delta as well as the weather flag.
			myHost.requestDelta().moment = true;
			invalidate();
		}
	};

	private EventListener onLocationWeatherTaskLaunch = new EventListener() {
		@Override
		public void onEvent (Event e) {
		}
	};
	
	private EventListener onDebugWeatherChange = new EventListener() {
		@Override
		public void onEvent (Event e) {
			invalidate();
		}
	};
	
	private boolean myIsValid = false;
	private boolean myIsEnabled = false;
	private MomentWeather myDebugWeather;
	/**
	 * A value of -1 turns the limited marking off.
	 */
	private int myLimitedDaysCount = -1;
	

	public MomentWeatherController (MomentModel host, MomentWeather target) {
		myHost = host;
		myWeather = target;
	}

	/**
	 * Disabling first unsubscribes from the location and the moment, and only then are the weather
	 * references dropped.
	 */
	public void dispose () {
		setEnabled(false);
		myWeather = null;
		if (myDebugWeather != null) {
			myDebugWeather.onChange.removeListener(onDebugWeatherChange);
			myDebugWeather = null;
		}
	}

	public void setEnabled (boolean v) {
		if (myIsEnabled == v) return;
		myIsEnabled = v;
		// Location weather is required in both directions, even when disabling.
		if (myHost.location.weather == null) {
			throw new RuntimeException("myHost.location.weather is null");
		}
		if (!v) {
			myHost.location.onChange.removeListener(onLocationChange);
			myHost.location.weather.onNewTask.removeListener(onLocationWeatherTaskLaunch);
			myHost.moment.onChange.removeListener(onMomentChange);
		}
		else {
			myHost.location.onChange.addListener(onLocationChange);
			myHost.location.weather.onNewTask.addListener(onLocationWeatherTaskLaunch);
			myHost.moment.onChange.addListener(onMomentChange);
			// Enabling forces a recompute at the next validation.
			invalidate();
		}
	}

	public void invalidate () {
		myIsValid = false;
		MomentModelDelta delta = myHost.requestDelta();
		if (delta == null) {
			Logger.logSevere("MomentWeatherController, delta is null");
			return;
		}
		delta.weather = true;
	}

	public void apply () {
		// Repeated validations with no invalidate in between keep the last result.
		if (myIsValid) return;
		update();
		myIsValid = true;
	}
	
	private void update () {
		updateWeather();
		// Debug values are layered after the computed weather and before apply, so they take
		// precedence over it.
		debugOverrideWeather();
		myWeather.apply();
	}

	private void updateWeather () {
		
		LocationWeather weatherProvider = myHost.location.weather;
		long gmt = myHost.moment.getGmt();
		long now = 	TimeUtils.getNowGmt();
		long dayStart = myHost.moment.getCachedDayStart();
		long localTime = myHost.moment.getCurrentLocalTime();
		// The weather is marked limited only when a count is set and the days between the current
		// local time and the moment's day start reach that count.
		myWeather.setLimited(myLimitedDaysCount != -1 && TimeUtils.daysBetween(localTime, dayStart) >= myLimitedDaysCount);
		
		// A live moment always shows current weather and skips the time arithmetic below.
		if (myHost.moment.isLive()) {
			// present moment
			reflectCurrent();
			return;
		}

		// Signed hours from now: a moment 90 minutes ahead gives 1.5, and one 2 hours ago gives
		// -2.
		float hoursFromNow = (float)(gmt - now) / 1000 / 60 / 60;
		
		// past moment
		if (hoursFromNow <= 0) {
			// Past moments close to now keep current weather; older ones have no data, so the
			// weather is cleared.
			if (Math.abs(hoursFromNow) < MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS) {
				// the moment is close enough to now, reflect current weather
				reflectCurrent();
				return;
			}
			// clear the weather
			myWeather.clear();
			return;
		}
		
		// future moment
		
		ForecastWeather forecastWeather = weatherProvider.forecast;
		
		// can be null
		WeatherPoint closestForecastPoint = forecastWeather.findForecastPointForGmt(gmt);
		
		float currentWeatherAdvantageRadius = MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS;
		float currentTransitionTime = MomentWeather.DEFAULT_CLOUD_TRANSITION_TIME_HOURS;
		
		// hoursFromNow is positive here, so this branch covers the span from now up to the radius.
		if (Math.abs(hoursFromNow) < currentWeatherAdvantageRadius) {
			//
			// beginning of the timeline
			//
			if (closestForecastPoint == null) {
				// forecast does not cover it
				// reflect current weather
				reflectCurrent();
				return;
			}
			// forecast covers it
			if (hoursFromNow < currentWeatherAdvantageRadius - currentTransitionTime) {
				// time is between current frame and the time when transition starts
				// reflect current weather
				reflectCurrent();
				return;
			}
			// time is inside transition from current weather into forecast weather
			long transitionStartGmt = (long) (now + (currentWeatherAdvantageRadius - currentTransitionTime) * 60 * 60 * 1000);
			long transitionEndGmt = (long) (now + (currentWeatherAdvantageRadius) * 60 * 60 * 1000);
			long transitionDurationMin = (transitionEndGmt - transitionStartGmt) / 1000 / 60;
			float transitionProgress = (float)(gmt - transitionStartGmt) / (transitionEndGmt - transitionStartGmt);
			interpolateBetweenCurrentAndForecast(transitionProgress, closestForecastPoint, transitionDurationMin);
			return;
		}

		//
		// time is far in future
		//
		
		WeatherPoint nextForecastPoint = null;
		// The first point is taken as the start of forecast coverage.
		if (forecastWeather.forecastPoints.size() != 0) {
			nextForecastPoint = forecastWeather.forecastPoints.get(0); // first will suffice
		}

		// A moment beyond the radius but before the forecast starts falls back to current weather
		// rather than being cleared.
		if (closestForecastPoint == null && nextForecastPoint != null && gmt < nextForecastPoint.getStart()) {
			// the moment is before the first forecast point
			// reflect current
			reflectCurrent();
			return;
		}

		// With no forecast data, or no point covering the moment, the weather is cleared.
		if (!forecastWeather.have()) {
			myWeather.clear();
			return;
		}
		
		if (closestForecastPoint == null) {
			myWeather.clear();
			return;
		}
		reflectForecast(gmt, closestForecastPoint);
	}

	/**
	 * Fills myWeather with current weather, then blends it toward the forecast point; the
	 * transition length sets the timing of the cloud blend.
	 */
	private void interpolateBetweenCurrentAndForecast (float transitionProgress, WeatherPoint closestForecastPoint, long transitionDurationMin) {

		// first reflect the current weather
		reflectCurrent();
		
		// now interpolate with the forecast
		
		MomentWeather mmw = closestForecastPoint.getWeather();
		
		interpolateWeather(transitionProgress, myWeather, mmw, transitionDurationMin);
	}

	/**
	 * Copies the location's current weather into myWeather, along with its expiry, provider and
	 * link, and marks the source as current.
	 */
	private void reflectCurrent () {
		CurrentWeather currentWeather = myHost.location.weather.current;
		myWeather.setContent(currentWeather.getWeather());
		myWeather.setExpired(currentWeather.isExpired());
		myWeather.setSource("current");
		myWeather.providerId = currentWeather.getLastResponseProviderId();
		myWeather.link = currentWeather.getWeatherLink();
	}

	private void reflectForecast (long gmt, WeatherPoint closestForecastPoint) {

		ForecastWeather forecastWeather = myHost.location.weather.forecast;
		
		LoadError forecastError = forecastWeather.error;
		// An error on the forecast is carried onto myWeather while the forecast content is still
		// shown.
		if (forecastError != null) myWeather.setError(forecastError.getId(), forecastError.getMessage());
		
		MomentWeather content = closestForecastPoint.getWeather();
		myWeather.setContent(content);
		myWeather.apply();
		
		// Forecast content is never marked expired.
		myWeather.setExpired(false);
		myWeather.updateTime.value = forecastWeather.getUpdateTime();
		myWeather.setSource("forecast");
		myWeather.providerId = forecastWeather.getDataProviderId();
		myWeather.link = forecastWeather.getWeatherLink();
		
		// The last forecast point is shown as it is, with no blend.
		if (closestForecastPoint.getNext() == null) return;
		
		long periodDurationMs = closestForecastPoint.getEnd() - closestForecastPoint.getStart();
		
		// Progress is the fraction of the point's period already elapsed: in a 60-minute period, a
		// moment 15 minutes in gives 0.25. The period length in minutes is passed on for the cloud
		// blend.
		float transitionProgress = (float)(gmt - closestForecastPoint.getStart()) / periodDurationMs;
		
		MomentWeather forecastWeatherNext = closestForecastPoint.getNext().getWeather();

		interpolateWeather(transitionProgress, myWeather, forecastWeatherNext, (long)(periodDurationMs / 60000.0));
	}
	
	/**
	 * Blends the scalar fields of mmwCurrent toward mmwNext in place, by transitionProgress.
	 * Visibility and clouds change only during the last 40 minutes of the period.
	 */
	private void interpolateWeather (float transitionProgress, MomentWeather mmwCurrent, MomentWeather mmwNext, long durationMin) {
		mmwCurrent.temperature.interpolate(mmwNext.temperature, transitionProgress);
		{
			Wind current = mmwCurrent.wind;
			Wind next = mmwNext.wind;
			current.speed.interpolate(next.speed, transitionProgress);
			current.gustsSpeed.interpolate(next.gustsSpeed, transitionProgress);
			current.direction.interpolate(next.direction, transitionProgress);
		}
		mmwCurrent.pressure.interpolate(mmwNext.pressure, transitionProgress);
		mmwCurrent.humidity.interpolate(mmwNext.humidity, transitionProgress);
		
		float cloudsTransitionTimeMin = 40;
		// Takes the minutes elapsed, truncated to whole minutes, minus the start of the final
		// 40-minute window, and divides by 40. For a 180-minute period at progress 0.9, elapsed is
		// 162 and the window starts at 140, so the phase is 22/40 = 0.55. Earlier moments give a
		// negative phase and skip the block below.
		float cloudsTransitionStartPhase = ((long)(transitionProgress * durationMin) - (durationMin - cloudsTransitionTimeMin)) / cloudsTransitionTimeMin;
		if (cloudsTransitionStartPhase > 1) cloudsTransitionStartPhase = 1;
		if (cloudsTransitionStartPhase >= 0) {
			// the moment is within the last minutes of the period, blend visibility and clouds
			mmwCurrent.visibility.interpolate(mmwNext.visibility, cloudsTransitionStartPhase);
			Clouds curClouds = mmwCurrent.sky.clouds;
			Clouds futClouds = mmwNext.sky.clouds;
			// The cloud transition is set only when the cloud values differ; if they match, the
			// sky's transition fields are not touched.
			if (!CoreUtil.equalsNullSafe(curClouds.getValue(), futClouds.getValue())) {
				mmwCurrent.sky.setCloudsTransitionPhase(cloudsTransitionStartPhase);
				mmwCurrent.sky.cloudsNext.setString(futClouds);
			}
		}
	}

	/**
	 * Overrides the weather with that from myDebugWeather.
	 */
	private void debugOverrideWeather () {
		// Without debug weather the computed weather stands.
		if (myDebugWeather == null) return;
		MomentWeather src = myDebugWeather;
		MomentWeather dst = myWeather;
		
		// Only fields that the debug weather provides overwrite myWeather; all other fields keep
		// their computed values.
		if (src.have) dst.have = true;
		
		if (src.temperature.isProvided()) dst.temperature.setNumber(src.temperature);
		if (src.sky.clouds.getValue() != null) dst.sky.clouds.setString(src.sky.clouds); // careful, visibility not cleared
		if (src.sky.precipitation.isProvided()) {
			dst.sky.precipitation.setContent(src.sky.precipitation);
			// Debug precipitation clears visibility so that the computed value is not left in
			// place.
			dst.visibility.clear();
		}
		if (src.sky.thunderstorm.isProvided()) {
			dst.sky.thunderstorm.setContent(src.sky.thunderstorm);
			dst.sky.description.setValue("Thunderstorm");
			// An active thunderstorm forces overcast clouds, replacing any debug cloud value
			// copied above.
			if (src.sky.thunderstorm.have()) {
				dst.sky.clouds.setValue("overcast");
			}
		}
		if (src.wind.speed.isProvided()) {
			dst.wind.speed.setNumber(src.wind.speed);
			dst.wind.speed.calm = src.wind.speed.calm;
			// Gust speed is copied together with speed, whether or not gusts are provided.
			dst.wind.gustsSpeed.setNumber(src.wind.gustsSpeed);
		}
		
		if (src.wind.direction.isProvided()) {
			dst.wind.direction.setNumber(src.wind.direction);
			dst.wind.direction.variable = src.wind.direction.variable;
		}
		
		if (src.visibility.isProvided()) dst.visibility.set(src.visibility);
		if (src.humidity.isProvided()) dst.humidity.setNumber(src.humidity);
	}
	
	public void setDebugWeather (MomentWeather v) {
		myDebugWeather = v;
		// Subscribing makes later edits to the debug weather trigger a recompute.
		if (myDebugWeather != null) myDebugWeather.onChange.addListener(onDebugWeatherChange);
		invalidate();
	}

	/**
	 * Weather is marked as limited from this number of days on.
	 */
	public void setLimitedDaysCount (int dayCount) {
		// Setting the same count again skips an extra invalidation.
		if (myLimitedDaysCount == dayCount) return;
		myLimitedDaysCount = dayCount;
		invalidate();
	}

	public MomentWeather getDebugWeather () {
		// Created lazily and subscribed, so edits a caller makes to the returned object cause a
		// recompute.
		if (myDebugWeather == null) {
			myDebugWeather = new MomentWeather();
			myDebugWeather.onChange.addListener(onDebugWeatherChange);
		}
		return myDebugWeather;
	}
	
}
