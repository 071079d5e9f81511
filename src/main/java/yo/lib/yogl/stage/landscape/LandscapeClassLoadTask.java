/*
 * Creates the landscape for an id as part of loading. It looks up the id's info, then either
 * reuses the stage's stub landscape for a SkyLandscape class or instantiates the class by
 * reflection. A new instance is then initialised and its preload task added as a child. If the
 * task is cancelled after starting, the created landscape is disposed and dropped.
 */
package yo.lib.yogl.stage.landscape;

import rs.lib.LoadError;
import rs.lib.task.TaskEvent;

import yo.lib.yogl.stage.YoStage;

public class LandscapeClassLoadTask extends LandscapeLoadTask {
	private String myLandscapeId;

	public LandscapeClassLoadTask(YoStage stage, String landscapeId) {
		super(stage, landscapeId);
		myLandscapeId = landscapeId;
		myName = "LandscapeClassLoadTask, landscapeId=" + landscapeId;
	}

	@Override
	protected void doInit() {
		super.doInit();
		LandscapeInfo info = LandscapeInfoCollection.geti().get(myLandscapeId);
		if (info == null) {
			// An unknown id finishes the task with an error and creates no landscape.
			errorFinish(new LoadError("error", "LandscapeClassLoadTask.doInit(), LandscapeInfo not found, id=" + myLandscapeId));
			return;
		}
		Class<Landscape> landscapeClass = info.getLandscapeClass();
		// A SkyLandscape class reuses the stage's stub, so no instance is created and no preload
		// step runs.
		if (SkyLandscape.class.equals(landscapeClass)) {
			landscape = myYoStage.getStubLandscape();
		} else {
			try {
				landscape = landscapeClass.newInstance();
			} catch (InstantiationException e) {
				// Reflection failures finish the task with an error and then still throw.
				errorFinish(new LoadError(e));
				 e.printStackTrace();
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				errorFinish(new LoadError(e));
				 e.printStackTrace();
				throw new RuntimeException(e);
			}
			landscape.init(myYoStage, info);
			super.add(landscape.createPreloadTask(myYoStage), false);
		}
	}
	
	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		// The stub is left alone because it belongs to the stage; only a landscape this task
		// created is disposed.
		if (isCancelled() && isStarted()) {
			if (!(landscape instanceof SkyLandscape)) {
				landscape.dispose();
			}
			landscape = null;
		}
	}

	
}
