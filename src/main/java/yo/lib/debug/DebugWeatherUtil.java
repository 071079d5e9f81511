/*
 * Shifts the timestamps inside weather response JSON objects in place so that stored sample data
 * looks current. The current-weather variant moves downloadTime and updateTime by the offset that
 * would carry observationTime to a given moment. The forecast variant moves every interval's start
 * and finish, along with the response-level times, so that the first interval lands on today's
 * date in the given zone. Each field is parsed, shifted by one shared delta and written back as a
 * formatted string, so the gaps between fields are kept.
 */
package yo.lib.debug;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;

public class DebugWeatherUtil {
	/**
	 * value is the target instant for observationTime, which is itself left unchanged. For
	 * example, with an observation at 10:00 and a value of 12:00, delta is two hours, so a
	 * downloadTime of 10:05 becomes 12:05.
	 */
	public static void adjustCurrentDomStartTime(JSONObject response, long value) {
		long observationTimeMs = TimeUtils.parseDateTime(JsonUtil.getString(JsonUtil.getJSONObject(response, "observationTime"), "value"));
		long delta = value - observationTimeMs;
		long time = TimeUtils.parseDateTime(JsonUtil.getString(response, "downloadTime")) + delta;
		JsonUtil.putString(response, "downloadTime", TimeUtils.formatDateTime(time));
		time = TimeUtils.parseDateTime(JsonUtil.getString(JsonUtil.getJSONObject(response, "updateTime"), "value")) + delta;
		JsonUtil.putString(JsonUtil.getJSONObject(response, "updateTime"), "value", TimeUtils.formatDateTime(time));
	}

	public static void adjustForecastDomStartTime(JSONObject response, float timezone) {
		// A null response is left alone, but an intervals object and a first item are expected
		// once the response exists.
		if (response == null) return;
		JSONObject interval = JsonUtil.getJSONObject(response, "intervals", false);
		JSONArray items =  JsonUtil.getJSONArray(interval, "interval", false);
		JSONObject firstItem = (JSONObject)JsonUtil.getItem(items, 0);
		long time = TimeUtils.parseDateTime(JsonUtil.getString(firstItem, "start"));
		// timezone is in hours
		long delta = TimeUtils.floorToDay(TimeUtils.getNowInZone(timezone)) - TimeUtils.floorToDay(time) - (long)(timezone * 3600000f);
		for(int i = 0; i < items.length(); i++) {
			JSONObject item = (JSONObject)JsonUtil.getItem(items, i);
			time = TimeUtils.parseDateTime(JsonUtil.getString(item, "start")) + delta;
			JsonUtil.putString(item, "start", TimeUtils.formatDateTime(time));
			// start is always shifted, while finish is optional per item and is only shifted when
			// present.
			if (JsonUtil.getString(item, "finish") != null) {
				time = TimeUtils.parseDateTime(JsonUtil.getString(item, "finish")) + delta;
				JsonUtil.putString(item, "finish", TimeUtils.formatDateTime(time));
			}
		}
		// The top-level times take the same delta as the intervals, so their order relative to the
		// forecast is kept.
		time = TimeUtils.parseDateTime(JsonUtil.getString(response, "downloadTime")) + delta;
		JsonUtil.putString(response, "downloadTime", TimeUtils.formatDateTime(time));
		time = TimeUtils.parseDateTime(JsonUtil.getString(interval, "finish")) + delta;
		JsonUtil.putString(interval, "finish", TimeUtils.formatDateTime(time));

		time = TimeUtils.parseDateTime(JsonUtil.getString(JsonUtil.getJSONObject(response, "updateTime"), "value")) + delta;
		JsonUtil.putString(JsonUtil.getJSONObject(response, "updateTime"), "value", TimeUtils.formatDateTime(time));
		time = TimeUtils.parseDateTime(JsonUtil.getString(JsonUtil.getJSONObject(response, "lastUpdateTime"), "value")) + delta;
		JsonUtil.putString(JsonUtil.getJSONObject(response, "lastUpdateTime"), "value", TimeUtils.formatDateTime(time));
		time = TimeUtils.parseDateTime(JsonUtil.getString(JsonUtil.getJSONObject(response, "nextUpdateTime"), "value")) + delta;
		JsonUtil.putString(JsonUtil.getJSONObject(response, "nextUpdateTime"), "value", TimeUtils.formatDateTime(time));
	}
}
