/*
 * Downloads weather JSON for one WeatherRequest. The server script URL is built by createUrl from
 * the request's ids and flags plus the YoServer's own params and version, and it is fixed at
 * construction. On completion the task checks that the parsed JSON is an object before finishing.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.InsertionQueue;
import rs.lib.LoadError;
import rs.lib.json.JsonDownloadTask;
import rs.lib.util.CoreUtil;

import yo.lib.model.server.YoServer;

public class WeatherDownloadTask extends JsonDownloadTask {

	private final WeatherRequest myRequest;

	public WeatherDownloadTask(WeatherRequest request) {
		super(createUrl(request));
		// manual is true whenever the text "force_update" appears anywhere in the URL, which
		// covers every request with ignoreServerCache set.
		manual = myUrl.contains("force_update");
		myRequest = request;
	}
	
	/**
	 * A top-level JSON array throws at once. A null result is reported to analytics and the task
	 * is finished with an "Update error" LoadError.
	 */
	@Override
	protected void doJsonComplete (Object json) {
		if (json instanceof JSONArray) {
			throw new RuntimeException("JSONArray, myUri=" + myUrl);
		}
		JSONObject jsonObject = (JSONObject)json;
		if (jsonObject == null) {
			String details = "json is null, loadTask=" + this;
			Logger.analyticsAssertLabeled("WeatherLoadTask.onWeatherTaskFinish(), json is null", details + ", url=" + myUrl);
			errorFinish(new LoadError("loadError", "Update error"));
		}
		done();
	}
	
	public WeatherRequest getRequest() {
		return myRequest;
	}
	
	private static String createUrl(WeatherRequest request) {
		YoServer yoServer = YoServer.geti();
		String uri = yoServer.getServerScriptUrl() + "?";
		uri += "request=" + request.getRequestId();
		uri += "&location=" + request.getLocationId();
		if (request.getProviderId() != null) {
			uri += "&provider=" + request.getProviderId();
		}
		if (request.getStationId() != null) {
			uri += "&station=" + request.getStationId();
		}
		// Request params are copied into a new map so that the force_update and no_cache flags
		// never change request.params; a flag replaces a request param of the same name. HashMap
		// gives no fixed order to these pairs.
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.putAll(request.params);
		if (request.ignoreServerCache) {
			queryParams.put("force_update", "true");
		}
		if (request.ignoreHttpCache) {
			queryParams.put("no_cache", CoreUtil.currentTimeHex());
		}
		for (Map.Entry<String, String> param: queryParams.entrySet()) {
			uri += "&" + param.getKey() + "=" + param.getValue();
		}
		// YoServer's params come after the request's own, followed by version (omitted when 0), a
		// bare "background" flag with no value, and citem.
		InsertionQueue itemParams = yoServer.getParams();
		for (Object key: itemParams.keys()) {
			uri += "&" + key + "=" + itemParams.get(key);
		}
		int clientVersion = YoServer.geti().version;
		if (clientVersion != 0) uri += "&version=" + clientVersion;
		if (request.background) uri += "&background";
		if (request.clientItem != null) uri += "&citem=" + request.clientItem;
		return uri;
	}
}
