/*
 * Plays a scripted weather sequence. onStart pins the clock, loads fair current weather and a
 * summer forecast from JSON assets and applies them to the location; each timer tick then advances
 * a phase machine. Phase 1 passes to phase 2 once its elapsed-time check allows. Phase 2 sweeps
 * visibility distance down and back up over ten seconds under a partly cloudy sky, and phase 3
 * waits, clears the debug weather and finishes. phaseStartTime is shared by the phases and reset
 * at each switch.
 */
package yo.app.debug;

import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.event.Event;

import yo.app.location.LocationState;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentWeatherController;
import yo.lib.model.weather.model.MomentWeather;

public class DebugWeatherScript extends DebugScript {
	private long phaseStartTime;
	private int phase = 0;

	public DebugWeatherScript(WeatherDebugContext context) {
		super(context);
	}

	protected void onStart() {
		this.phase = 0;
		LocationState model = this.context.getApp().getModel();
		Location location = model.getLocation();
		MomentModel momentModel = model.getMomentModel();
		float timeZone = momentModel.moment.getTimeZone();
		// Converts a fixed local time to GMT by subtracting the location's offset in hours times
		// 3,600,000 ms; an offset of 2 moves it 7,200,000 ms earlier.
		long timeZoneMs = (long) (TimeUtils.fromYmdHms(2014, 1, 5, 14, 12, 0) - location.getInfo().getTimeZone() * 3600000.0F);
		TimeUtils.setOverrideGmt(timeZoneMs);
		long moment = TimeUtils.getNowGmt();
		momentModel.moment.goLive();
		JSONObject currentJson = context.loadWeatherJson("currentFair");
		DebugWeatherUtil.adjustCurrentDomStartTime(currentJson, moment);
		location.weather.current.setDebugJson(currentJson);
		JSONObject forecastJson = context.loadWeatherJson("forecastSummer");
		DebugWeatherUtil.adjustForecastDomStartTime(forecastJson, timeZone);
		location.weather.forecast.setDebugJson(forecastJson);

		location.requestDelta().all = true;
		location.apply();
		this.phase = 1;
	}

	protected void onTimer(Event event) {
		super.onTimer(event);
		LocationState model = this.context.getApp().getModel();
		MomentModel momentModel = model.getMomentModel();
		MomentWeather mw = momentModel.weather;
		Moment moment = momentModel.moment;
		float v;
		if (this.phase == 1) {
			v = (float) (System.currentTimeMillis() - this.phaseStartTime);
			if (v < 0.0F * Logger.minScale) {
				return;
			}

			this.phase = 2;
			this.phaseStartTime = System.currentTimeMillis();
		} else if (this.phase == 2) {
			v = (float) (System.currentTimeMillis() - this.phaseStartTime) / 10000.0F;
			if (v > 1.0F) {
				this.phase = 3;
				this.phaseStartTime = System.currentTimeMillis();
				v = 1.0F;
			}

			// Folds progress into a V: v of 0, 0.5 and 1 becomes 1, 0 and 1, so visibility falls
			// and then recovers.
			v = Math.abs(v - 0.5F) * 2.0F;
			v = v * 1.0F - 0.0F;
			if (v < 0.0F) {
				v = 0.0F;
			} else if (v > 1.0F) {
				v = 1.0F;
			}

			// At v 1 this gives 8000 minus 20, or 7980; at v 0.5 about 657 minus 20, or 637; at v
			// 0 about 54 minus 20, or 34; max keeps it from going negative.
			double vis = Math.max(0.0D, 8.0D * Math.exp((double) (5.0F * (v - 1.0F))) * 1000.0D - 20.0D);
			MomentWeatherController c = momentModel.weatherController;
			c.getDebugWeather().visibility.raw.setDistance((float) vis);
			c.getDebugWeather().visibility.validate();
			c.getDebugWeather().sky.clouds.setValue("partlyCloudy");
			c.invalidate();
			c.apply();
		} else if (this.phase == 3) {
			v = (float) (System.currentTimeMillis() - this.phaseStartTime);
			// Holds the final state for Logger.minScale times 1000 ms before clearing.
			if (v < Logger.minScale * 1000.0F) {
				return;
			}

			MomentWeatherController c = momentModel.weatherController;
			c.getDebugWeather().clear();
			c.apply();
			this.finish();
		}

	}

	protected void doFinish() {
	}
}
