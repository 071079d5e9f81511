/*
 * Picks the load task from the landscape id alone.
 */
package yo.lib.yogl.stage.landscape;

import android.net.Uri;

import yo.lib.yogl.landscape.LandscapeIds;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.photo.PhotoLandscapeLoadTask;
import yo.lib.yogl.util.LandscapeUrlUtils;

/**
 * The load task for a landscape id: native landscapes are built from their class, every other id
 * (server or local) is a photo landscape.
 */
public class LandscapeLoadTaskFactory {
	public static LandscapeLoadTask build(YoStage stage, String landscapeId) {
		if (LandscapeUrlUtils.isNativeId(landscapeId)) {
			// For native ids the info request goes out before the task is created; any other id is
			// parsed as a Uri.
			LandscapeIds.requestNativeInfo(landscapeId);
			return new LandscapeClassLoadTask(stage, landscapeId);
		}
		return new PhotoLandscapeLoadTask(stage, Uri.parse(landscapeId));
	}
}
