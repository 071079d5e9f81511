/*
 * Maps native landscape ids to their Landscape classes and creates their LandscapeInfo on demand.
 * requestNativeInfo first looks in the shared LandscapeInfoCollection, then in the static class
 * table. For a listed id it builds an info, points it at the asset directory and reads the
 * manifest from assets. Only a fully built info is stored. The method is synchronized, so
 * concurrent first requests cannot build and store two infos for one id.
 */
package yo.lib.yogl.landscape;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;

import rs.lib.App;
import rs.lib.Logger;

import yo.lib.yogl.landscapeparts.MediterraneanLandscape;
import yo.lib.yogl.landscapes.valley.ValleyLandscape;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;
import yo.lib.yogl.stage.landscape.LandscapeManifest;
import yo.lib.yogl.stage.landscape.SkyLandscape;
import yo.lib.yogl.util.LandscapeUrlUtils;

/**
 * The native landscapes built into the app and their classes. A native landscape's files are
 * assets under "landscape/<name>": its manifest (landscape.ywlj, plain JSON) and its season
 * sprite trees, unless its season book loads them from the appdata server.
 */
public class LandscapeIds {
	public static final String SKY = SkyLandscape.ID;
	public static final String VALLEY = LandscapeInfo.NATIVE_ID_PREFIX + "valley";
	/**
	 * The app's default landscape (FavoriteLandscapes.DEFAULT_LANDSCAPE_ID). Its scene is not in the
	 * tree, so the valley's class and files stand in for it.
	 */
	public static final String VILLAGE = LandscapeInfo.NATIVE_ID_PREFIX + "village";
	/**
	 * The seaside, with an egg of the Easter hunt; its seasons come from the appdata server.
	 */
	public static final String MEDITERRANEAN = LandscapeInfo.NATIVE_ID_PREFIX + "mediterranean";

	/**
	 * Filled once in the static block and only read afterwards.
	 */
	private static final HashMap<String, Class<? extends Landscape>> ourClasses = new HashMap<String, Class<? extends Landscape>>();

	static {
		ourClasses.put(SKY, SkyLandscape.class);
		ourClasses.put(VALLEY, ValleyLandscape.class);
		ourClasses.put(VILLAGE, ValleyLandscape.class);
		ourClasses.put(MEDITERRANEAN, MediterraneanLandscape.class);
	}

	public static boolean isUrlLandscape(String id) {
		return LandscapeUrlUtils.isUrl(id);
	}

	/**
	 * The info of a native landscape, put into the collection on the first request; null when the
	 * id is not a native landscape of this app or its manifest can't be read.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized LandscapeInfo requestNativeInfo(String id) {
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		LandscapeInfo info = collection.get(id);
		// Any id already in the collection is returned here, native or not, before the class table
		// is consulted.
		if (info != null) return info;
		Class<? extends Landscape> landscapeClass = ourClasses.get(id);
		if (landscapeClass == null) return null;
		info = new LandscapeInfo(id);
		info.setLandscapeClass((Class<Landscape>)landscapeClass);
		// The sky landscape has no asset directory or manifest, so its info holds only the class.
		if (landscapeClass != SkyLandscape.class) {
			String dir = "landscape/" + LandscapeUrlUtils.toNativePath(VILLAGE.equals(id) ? VALLEY : id);
			info.setLocalPath(dir);
			// The manifest path joins the directory and MANIFEST_FILE_NAME; try-with-resources
			// closes the asset stream on every path.
			try (InputStream stream = App.getInstance().getAssetManager().open(dir + "/" + LandscapeInfo.MANIFEST_FILE_NAME)) {
				info.setManifest(LandscapeManifest.loadJson(null, stream));
			} catch (IOException | JSONException e) {
				Logger.logSevere("LandscapeIds.requestNativeInfo(), manifest missing, id=" + id);
				return null;
			}
		}
		// Stored so later calls return this same instance.
		collection.put(info);
		return info;
	}
}
