/*
 * Creates a PhotoLandscape for a URI, runs cleanInit with the stage, adds the landscape's preload
 * task as a non-progressable child and exposes the result as landscape.
 */
package yo.lib.yogl.stage.landscape.photo;

import android.net.Uri;

import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;

import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.LandscapeLoadTask;

public class PhotoLandscapeLoadTask extends LandscapeLoadTask {
	private Uri myUrl;
	
	public PhotoLandscapeLoadTask(YoStage yoStage, Uri uri)  {
		super(yoStage, uri.toString());
		myUrl = uri;
		myName = "PhotoLandscapeLoadTask, uri:" + uri;
	}
	
	@Override
	protected void doInit() {
		super.doInit();
		PhotoLandscape photoLandscape = new PhotoLandscape(myUrl);
		photoLandscape.cleanInit(myYoStage);
		
		BaseTask guestPreloadTask = photoLandscape.createPreloadTask(myYoStage);
		guestPreloadTask.progressable = false;
		add(guestPreloadTask, false);
		landscape = photoLandscape;
	}
	
	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		// A cancelled load disposes the half-built landscape and clears the reference.
		if (isCancelled() && landscape != null) {
			landscape.dispose();
			landscape = null;
		}
	}
	
	
	
}
