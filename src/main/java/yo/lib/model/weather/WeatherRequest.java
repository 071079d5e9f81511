/*
 * Describes one weather load: a normalized location id, a request type such as CURRENT or
 * FORECAST, an optional provider and station, cache-bypass flags and extra parameters. The
 * constructor looks the location up in LocationInfoCollection and adds an "icao" parameter when
 * the location's resolved ICAO code differs from the server's. resolveServerProviderId uses the
 * explicit provider if one is set and otherwise asks the location's server info which provider
 * serves this request type. toString builds a compact log line from the same fields.
 */
package yo.lib.model.weather;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;

public class WeatherRequest {

	public static final String PROVIDER_DEFAULT = "default";

	public static final String PROVIDER_METAR = "metar";

	public static final String PROVIDER_METNO = "yrno";

	public static final String PROVIDER_OWM = "owm";

	public static final String PROVIDER_FORECA = "foreca";

	public static final String PROVIDER_FORECA_NOWCASTING = "foreca-nowcasting";

	public static final String PROVIDER_NWS = "nws";

	public final static String CURRENT = "current";
	public final static String FORECAST = "forecast";
	public final static String ALL = "*";

	/**
	 * The two concrete request types; ALL is not included.
	 */
	public static final List<String> WEATHER_REQUESTS = new ArrayList<String>(
			Arrays.asList(CURRENT, FORECAST));

	private String myLocationId;

	private String myRequestId;

	private String myProviderId;

	private String myStationId;

	public String clientItem;

	public boolean background;

	public boolean ignoreLocalCache = false;

	/**
	 * Defaults to true, unlike the local and server cache flags.
	 */
	public boolean ignoreHttpCache = true;

	public boolean ignoreServerCache = false;

	/**
	 * Extra key/value parameters; the constructor may add "icao".
	 */
	public Map<String, String> params;

	/**
	 * Create weather request with location id and request id
	 */
	public WeatherRequest(String inputLocationId, String requestId) {

		// normalize the id
		String locationId = LocationUtil.normalizeId(inputLocationId);

		// The fields are set before the location lookup, so the early return below still leaves a
		// complete request.
		myLocationId = locationId;
		myRequestId = requestId;
		myProviderId = null;
		myStationId = null;
		params = new HashMap<String, String>();

		// add location parameters to the map

		LocationInfoCollection c = LocationInfoCollection.geti();
		LocationInfo info = c.get(locationId);

		// An unknown location leaves params empty.
		if (info != null) {
			// now put icao if different

			// log instead of failing silently
			if (info.getResolvedIcao() == null) {
				// A null resolved ICAO is logged with a stack trace and the constructor returns
				// with no "icao" parameter.
				Logger.logSevere("icao is null for id=" + locationId + ", trace..." + "\n" + CoreUtil.currentStackTrace());
				return;
			}

			ServerLocationInfo serverLocationInfo = info.getServerInfo();
			// The code is added only as an override: it goes in when the resolved code differs
			// from the server's and is left out when they match.
			if (!info.getResolvedIcao().equals(serverLocationInfo.getIcao()))
				params.put("icao", info.getResolvedIcao());
		}
	}

	/**
	 * A request counts as manual exactly when it bypasses the server cache.
	 */
	public boolean isManual() {
		return ignoreServerCache;
	}

	@Override
	public String toString() {
		// Produces, for example, "L/current" or "L/forecast/owm, stationId=S", followed by the
		// params on new lines when any are present.
		String s = getLocationId() + "/" + getRequestId();

		if (myProviderId != null) {
			s += "/" + myProviderId;
		}

		if (getStationId() != null) {
			s += ", stationId=" + getStationId();
		}

		if (ignoreServerCache) {
			s += ", ignoreServerCache=" + ignoreServerCache;
		}

		String pp = Logger.mapToString(params);
		if (pp != null && !"".equals(pp)) {
			s += "\nparams...\n" + pp;
		}

		return s;
	}

	@NonNull
	public String getLocationId() {
		return myLocationId;
	}

	public void setLocationId(String value) {
		myLocationId = value;
	}

	@NonNull
	public String getRequestId() {
		return myRequestId;
	}

	public void setRequestId(String value) {
		myRequestId = value;
	}

	public void setProviderId(@Nullable String value) {
		// An empty string is asserted against and, if it still gets through, logged and stored as
		// null, so resolveServerProviderId falls back to the server's choice.
		boolean isEmpty = "".equals(value);
		CoreUtil.assertTrue(!isEmpty, "providerId is empty string");
		if (isEmpty) {
			Logger.logNonFatalDetail("WeatherRequest.setProviderId(), providerId is empty string", "this=" + this + ", stack..." + "\n" + CoreUtil.currentStackTrace());
			value = null;
		}
		myProviderId = value;
	}

	@Nullable
	public String getProviderId() {
		return myProviderId;
	}

	/**
	 * The location must be in LocationInfoCollection when no provider is set; otherwise its id is
	 * recorded in the crash report and IllegalStateException is thrown.
	 */
	public String resolveServerProviderId() {
		if (myProviderId != null)
			return myProviderId;

		LocationInfoCollection c = LocationInfoCollection.geti();
		LocationInfo info = c.get(getLocationId());

		if (info == null) {
			Crashlytics.setString("myLocationId", getLocationId());
			throw new IllegalStateException("info missing");
		}

		ServerLocationInfo serverInfo = info.getServerInfo();

		return serverInfo.getProviderIdForRequest(getRequestId());
	}

	@Nullable
	public String getStationId() {
		return myStationId;
	}

	public void setStationId(String value) {
		myStationId = value;
	}

}
