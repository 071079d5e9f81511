/*
 * Translates a season id from one climate to another through a two-level table: source climate,
 * then target climate, then a season-to-season mapping. The table is built once, on first use,
 * inside a synchronized getter, and reflectSeasonId reads it through that getter.
 */
package yo.lib.model.location.climate;

import java.util.HashMap;

public class ClimateUtil {
	/**
	 * Maps a season id in the source climate to the id used for it in the target climate.
	 */
	private static class ReflectionMap extends HashMap<String, String> {
	}

	private static HashMap<String, HashMap<String, ReflectionMap>> ourReflections;
	public static String CONTINENTAL = "continental";
	public static String MEDITERRANIAN = "mediterranian";
	public static String DEFAULT = CONTINENTAL;

	public static String reflectSeasonId(String fromClimate, String toClimate, String seasonId) {
		HashMap<String, HashMap<String, ReflectionMap>> reflections = getReflections();

		HashMap<String, ReflectionMap> from = reflections.get(fromClimate);
		ReflectionMap to = from.get(toClimate);

		// Only continental to mediterranian and mediterranian to continental exist, so a known
		// source paired with any other target, itself included, throws here.
		if (to == null) {
			throw new RuntimeException("\"to\" climate map is null, fromClimate=" + fromClimate + ", toClimate=" + toClimate + ", seasonId=" + seasonId);
		}
		// Ids with no entry return null; autumn going from mediterranian to continental is one
		// such id. Continental autumn becomes winter.
		return to.get(seasonId);
	}

	private static synchronized HashMap<String, HashMap<String, ReflectionMap>> getReflections() {
		HashMap<String, HashMap<String, ReflectionMap>> reflections = ourReflections;
		if (reflections == null) {
			reflections = new HashMap<String, HashMap<String, ReflectionMap>>();
			ourReflections = reflections;

			HashMap<String, ReflectionMap> subReflections = new HashMap<String, ReflectionMap>();
			ourReflections.put(CONTINENTAL, subReflections);
			ReflectionMap map = new ReflectionMap();
			subReflections.put(MEDITERRANIAN, map);
			map.put(SeasonMap.SEASON_WINTER, SeasonMap.SEASON_WINTER);
			map.put(SeasonMap.SEASON_SPRING, SeasonMap.SEASON_SPRING);
			map.put(SeasonMap.SEASON_SUMMER, SeasonMap.SEASON_SUMMER);
			map.put(SeasonMap.SEASON_AUTUMN, SeasonMap.SEASON_WINTER);
			map.put(SeasonMap.SEASON_NAKED, SeasonMap.SEASON_WINTER);

			subReflections = new HashMap<String, ReflectionMap>();
			ourReflections.put(MEDITERRANIAN, subReflections);
			map = new ReflectionMap();
			subReflections.put(CONTINENTAL, map);
			map.put(SeasonMap.SEASON_WINTER, SeasonMap.SEASON_NAKED);
			map.put(SeasonMap.SEASON_SPRING, SeasonMap.SEASON_SPRING);
			map.put(SeasonMap.SEASON_SUMMER, SeasonMap.SEASON_SUMMER);
		}
		return reflections;
	}
}
