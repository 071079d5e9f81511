/*
 * Holds fixed location data built when the class loads. Two LocationInfo objects are parsed from
 * JSON literals through ServerLocationInfo, next to lists of country ids for traffic side, weekend
 * days and radar coverage.
 */
package yo.lib.model.location;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built-in locations and per-country facts. Countries are GeoNames ids, as in the first segment
 * of a location path.
 */
public class LocationConstants {

	/**
	 * Oxford, United Kingdom; also the fallback home location.
	 */
	public static final LocationInfo OXFORD_INFO = createInfo("{\"id\":\"2640729\",\"name\":\"Oxford\",\"path\":\"2635167/2640729\",\"latitude\":\"51.75222\",\"longitude\":\"-1.25596\",\"e_time_zone\":\"0:00\",\"icao_id\":\"EGTK\"}");

	/**
	 * Saint Petersburg, Russia.
	 */
	public static final LocationInfo SPB_INFO = createInfo("{\"id\":\"498817\",\"name\":\"Saint Petersburg\",\"path\":\"2017370/498817\",\"latitude\":\"59.93863\",\"longitude\":\"30.31413\",\"e_time_zone\":\"3:00\",\"icao_id\":\"ULLI\"}");

	/**
	 * United Kingdom, Ireland, Japan, Australia, New Zealand, India, Pakistan, South Africa,
	 * Thailand, Indonesia, Malaysia, Singapore, Hong Kong.
	 */
	public static final String[] LEFT_HAND_TRAFFIC_COUNTRIES = {"2635167", "2963597", "1861060", "2077456", "2186224", "1269750", "1168579", "953987", "1605651", "1643084", "1733045", "1880251", "1819730"};

	/**
	 * Saudi Arabia, Egypt, Qatar, Kuwait, Bahrain, Oman, Jordan, Iraq, Algeria, Sudan, Israel,
	 * Yemen, Libya, Syria.
	 */
	public static final Set<String> FRI_SAT_WEEKEND_COUNTRIES_SET = new HashSet<>(Arrays.asList("102358", "357994", "289688", "285570", "290291", "286963", "248816", "99237", "2589581", "366755", "294640", "69543", "2215636", "163843"));

	/**
	 * European countries covered by the Foreca radar: Germany, France, United Kingdom, Ireland,
	 * Spain, Portugal, Italy, Netherlands, Belgium, Luxembourg, Switzerland, Austria, Denmark,
	 * Norway, Sweden, Finland, Poland, Czechia, Slovakia, Hungary, Slovenia, Croatia, Estonia,
	 * Latvia, Lithuania.
	 */
	private static final Set<String> FORECA_EUROPEAN_RADAR_COUNTRIES = new HashSet<>(Arrays.asList("2921044", "3017382", "2635167", "2963597", "2510769", "2264397", "3175395", "2750405", "2802361", "2960313", "2658434", "2782113", "2623032", "3144096", "2661886", "660013", "798544", "3077311", "3057568", "719819", "3190538", "3202326", "453733", "458258", "597427"));

	/**
	 * Exact string lookup in a hash set; a null or unknown id gives false, and ids must be written
	 * as in the location path.
	 */
	public static boolean isForecaEuropeanRadarCountry(String countryId) {
		return FORECA_EUROPEAN_RADAR_COUNTRIES.contains(countryId);
	}

	/**
	 * Used by the static initializers, so it runs once per literal when the class first loads.
	 */
	private static LocationInfo createInfo(String json) {
		try {
			return new LocationInfo(new ServerLocationInfo(new JSONObject(json)));
		} catch (JSONException e) {
			// A malformed literal becomes an unchecked exception, which during static
			// initialization surfaces as ExceptionInInitializerError and leaves the class
			// unusable.
			throw new RuntimeException(e);
		}
	}
}
