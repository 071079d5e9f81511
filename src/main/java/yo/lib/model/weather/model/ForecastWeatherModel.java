/*
 * Parses a forecast's "intervals/interval" array into a chain of WeatherPoint objects and writes
 * it back in the same shape. readJson first reads the provider id, link and update time, then
 * turns each interval into a point through requestForecastPointFromNode. Each point ends where the
 * next one starts, and each point links to the next. Points come from a pool that is reset at the
 * start of every parse, so a new readJson overwrites the WeatherPoint objects held by the previous
 * points list. getUpdateTime and writeJson need a prior readJson with non-null input, because only
 * that call creates myUpdateTime and link.
 */
package yo.lib.model.weather.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateRange;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.WeatherModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.yodata.YoDate;
import yo.lib.model.yodata.YoValue;

public class ForecastWeatherModel extends WeatherModel {
	public String url;
	public String providerId;
	public WeatherLink link;
	public List<WeatherPoint> points = new ArrayList<>();
	public long finish;
	private String finishDateString;
	private DateRange timeRange;
	private YoDate myUpdateTime;

	// To avoid frequent allocation. Reuse once allocated wherever possible.
	public int myForecastPointCacheTail = 0;
	public ArrayList<WeatherPoint> myForecastPointCache = new ArrayList<>();

	public ForecastWeatherModel() {
	}

	@Override
	public long getUpdateTime() {
		return myUpdateTime.value;
	}

	@Override
	public void readJson(JSONObject jHourly) {
		if (jHourly == null) return;
		JSONObject jObject;
		JSONArray data;

		if (jHourly.has("url")) {
			this.url = JsonUtil.getString(jHourly, "url");
		}

		// In test mode a validation pass runs before parsing. It throws on any cloud value or
		// precipitation intensity outside the Cwf sets. A missing value is accepted. A
		// JSONException while reading an entry is logged and stops only this pass.
		if (Logger.testMode) {
			jObject = JsonUtil.getJSONObject(jHourly, "intervals", false);
			data = JsonUtil.getJSONArray(jObject, "interval", false);
			if (data != null) {
				int n = data.length();
				for (int i = 0; i < n; i++) {
					JSONObject interval;
					try {
						interval = (JSONObject) data.get(i);
					} catch (JSONException e) {
						Logger.logException(e);
						break;
					}
					JSONObject sky = JsonUtil.getJSONObject(interval, "sky/clouds", false);
					String attr = JsonUtil.getString(sky, "value");
					if (attr != null && !CoreUtil.equalsNullSafe(attr, Cwf.CLOUDS_CLEAR) && !CoreUtil.equalsNullSafe(attr, Cwf.CLOUDS_FAIR) && !CoreUtil.equalsNullSafe(attr, Cwf.CLOUDS_PARTLY_CLOUDY) && !CoreUtil.equalsNullSafe(attr, Cwf.CLOUDS_MOSTLY_CLOUDY) && !CoreUtil.equalsNullSafe(attr, Cwf.CLOUDS_OVERCAST)) {
						throw new RuntimeException("unexpected cloud value, value=\"" + attr + "\"" + "\nurl=" + this.url);
					}
					sky = JsonUtil.getJSONObject(interval, "sky/precipitation", false);
					if (sky != null) {
						attr = JsonUtil.getString(sky, "intensity");
						if (attr != null && !CoreUtil.equalsNullSafe(attr, Cwf.INTENSITY_UNKNOWN) && !CoreUtil.equalsNullSafe(attr, Cwf.INTENSITY_HEAVY) && !CoreUtil.equalsNullSafe(attr, Cwf.INTENSITY_REGULAR) && !CoreUtil.equalsNullSafe(attr, Cwf.INTENSITY_LIGHT))
							throw new RuntimeException("unexpected intensity value, value=\"" + attr + "\"" + "\nurl=" + this.url);
					}
				}
			}
		}

		this.providerId = JsonUtil.getString(JsonUtil.getJSONObject(jHourly, "provider"), "id");
		JSONObject jLink = JsonUtil.getJSONObject(jHourly, "link");
		this.link = new WeatherLink();
		this.link.readJson(jLink);
		this.myUpdateTime = new YoDate();
		this.myUpdateTime.reflectJson(JsonUtil.getJSONObject(jHourly, "updateTime"));

		jObject = JsonUtil.getJSONObject(jHourly, "intervals", false);
		data = JsonUtil.getJSONArray(jObject, "interval", false);

		// Without an interval array, points, timeRange and finish keep their earlier values, but
		// provider, link and update time have already been replaced.
		if (data == null) return;

		long benchmarkChronosTime = System.currentTimeMillis();

		// Setting the tail back to 0 lets this parse reuse every pooled point from the last one.
		myForecastPointCacheTail = 0;
		ArrayList<WeatherPoint> tmpPoints = new ArrayList<>();
		WeatherPoint previousPoint = null;
		JSONObject previousJ = null;
		int n = data.length();
		boolean isFetched = true;
		for (int i = 0; i < n; i++) {
			try {
				previousJ = (JSONObject) data.get(i);
			} catch (JSONException e) {
				Logger.logException(e);
				break;
			}
			String unknown = JsonUtil.getString(previousJ, "unknown");
			// Entries marked "unknown" are left out without breaking the chain: the previous point
			// links straight to the next readable entry.
			if (unknown != null) continue;

			WeatherPoint wnw = requestForecastPointFromNode(previousJ);
			// Each point's end is its successor's start. For example, starts of 10:00, 11:00 and
			// 12:00 give ends of 11:00 and 12:00, and the third point takes its end from its own
			// "finish".
			if (previousPoint != null) {
				previousPoint.setEnd(wnw.getStart());
				previousPoint.setNext(wnw);
				if (isFetched) {
					isFetched = false;
				}
			}
			tmpPoints.add(wnw);
			previousPoint = wnw;
		}

		boolean benchmark = Logger.debugEnabled;
		if (previousPoint == null) return;
		// The last interval has no successor to take its end from, so its end comes from its own
		// "finish". previousPoint is null only if no interval was read or every entry was skipped
		// as "unknown", and then nothing is replaced.
		previousPoint.setEnd(TimeUtils.parseDateTime(JsonUtil.getString(previousJ, "finish")));

		// The list is not empty here. The first point's start and the last
		// point's end bound timeRange.
		WeatherPoint wnw = tmpPoints.get(0);

		// points is replaced only when at least one interval was read; otherwise the early return
		// above keeps the old list.
		this.points = tmpPoints;

		// If either bound is 0, timeRange and finish keep their earlier values even though points
		// has already been replaced.
		if (wnw.getStart() == 0 || previousPoint.getEnd() == 0) {
			Logger.logSevere("ForecastWeather.update(), start or end time is missing");
		} else {
			timeRange = new DateRange(wnw.getStart(), previousPoint.getEnd());
			// This "finish" comes from the intervals object, not from the last interval entry.
			finishDateString = JsonUtil.getString(jObject, "finish");
			finish = TimeUtils.parseDateTime(finishDateString);
		}
	}

	@Override
	public void writeJson(JSONObject json) {
		// Writes the keys that readJson reads, and adds a "format" marker. The intervals-level
		// "finish" is written both on the intervals object and, through pointsToJson, on the last
		// item.
		JsonUtil.putJSONObject(json, "provider", new YoValue(providerId, "id").toJson());
		JsonUtil.putJSONObject(json, "link", link.toJson());
		JsonUtil.putJSONObject(json, "updateTime", myUpdateTime.toJson());
		JsonUtil.putString(json, "format", "intervals");
		JSONArray array;
		JSONObject jObject = new JSONObject();
		array = new JSONArray();
		pointsToJson(array);
		JsonUtil.putString(jObject, "finish", finishDateString);
		JsonUtil.putJSONArray(jObject, "interval", array);
		JsonUtil.putJSONObject(json, "intervals", jObject);
		JsonUtil.putString(json, "url", this.url);
	}

	/**
	 * Ends are not written: readJson rebuilds them from the next item's start. Only the last item
	 * gets a "finish", and it is the intervals-level value, not the last interval's own finish
	 * from the input.
	 */
	private void pointsToJson(JSONArray array) {
		int n = points.size();
		for (int i = 0; i < n; i++) {
			WeatherPoint wnw = points.get(i);
			JSONObject item = new JSONObject();
			JsonUtil.putString(item, "start", wnw.getStartText());
			wnw.getWeather().writeJson(item);
			if (i == n - 1) {
				JsonUtil.putString(item, "finish", finishDateString);
			}
			array.put(item);
		}
	}

	/**
	 * A missing "start" throws RuntimeException and aborts the whole readJson, because the parse
	 * loop catches only JSONException. When the input gives no intensity, it is derived from the
	 * precipitation amount. A NaN amount is ignored. apply() runs last so that derived values see
	 * the final rate and intensity.
	 */
	private WeatherPoint requestForecastPointFromNode(JSONObject jForecast) {
		WeatherPoint wnw = requestForecastPoint();

		String startText = JsonUtil.getString(jForecast, "start");
		if (startText == null) {
			throw new RuntimeException("start missing, n..." + "\n" + JsonUtil.toStringOrNull(jForecast));
		}
		wnw.setStartText(startText);
		wnw.setStart(TimeUtils.parseDateTime(startText));

		wnw.getWeather().readJson(jForecast);

		JSONObject jSky = JsonUtil.getJSONObject(jForecast, "sky/precipitation", false);

		if (jSky != null) {
			Precipitation precip = wnw.getWeather().sky.precipitation;
			JSONObject jRate = JsonUtil.getJSONObject(jSky, "amount");
			// The string check skips amounts whose value is absent before getFloat is asked for
			// it.
			if (jRate != null && JsonUtil.getString(jRate, "value") != null) {
				float rate = JsonUtil.getFloat(jRate, "value");

				if (!Float.isNaN(rate)) {
					if (precip.intensity == null) precip.intensity = WeatherUtil.mapRainRateToIntensity(rate);
					precip.rate = rate;
				}
			}
		}

		wnw.getWeather().apply();

		return wnw;
	}

	/**
	 * Takes the pool entry at the tail, or appends a new one once the pool is used up. For
	 * example, with a pool of 5 and a tail of 2, element 2 is returned and the tail becomes 3;
	 * with a tail of 5, a new point is added and the pool grows to 6. Only next is reset here, so
	 * the last point of a shorter chain cannot keep a link into stale data; the caller overwrites
	 * start and end.
	 */
	private WeatherPoint requestForecastPoint() {
		WeatherPoint result;

		if (myForecastPointCacheTail < myForecastPointCache.size()) {
			result = myForecastPointCache.get(myForecastPointCacheTail);
			result.setNext(null);
		} else {
			result = new WeatherPoint();
			myForecastPointCache.add(result);
		}
		myForecastPointCacheTail++;

		return result;
	}
}
