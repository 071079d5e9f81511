/*
 * Lazily created shared holder for a FavoriteLandscapes reference. Unlike
 * LandscapeInfoCollection.geti, this geti is not synchronized.
 */
package yo.lib.yogl.stage.landscape;

import yo.lib.model.landscape.FavoriteLandscapes;

public class LandscapeManager {
	private FavoriteLandscapes myFavoriteLandscapes;

	private static LandscapeManager ourInstance;

	public void setFavoriteLandscapes (FavoriteLandscapes landscapes) {
		myFavoriteLandscapes = landscapes;
	}
	
	public static LandscapeManager geti () {
		if (ourInstance == null) {
			ourInstance = new LandscapeManager();
		}
		return ourInstance;
	}
}
