/*
 * A composite task that loads a landscape by id and selects it on the stage. doInit adds a
 * factory-built LandscapeLoadTask as the only child, or no child when the id is null. When the
 * load finishes and was not cancelled, the stage's preview flag is set, the result is passed to
 * selectLandscape, and the renderer's deferrer is flushed.
 */
package yo.lib.yogl.stage;

import com.crashlytics.android.Crashlytics;

import rs.lib.Logger;
import rs.lib.task.CompositeTask;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;

import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeLoadTask;
import yo.lib.yogl.stage.landscape.LandscapeLoadTaskFactory;

public class YoStageLandscapeSelectTask extends CompositeTask {

    private final YoStage myYoStage;
    private final String myLandscapeId;
    private LandscapeLoadTask myLandscapeLoadTask;
    /**
     * Set before the task runs. The stage is marked as a preview only if the load also succeeded.
     */
    public boolean preview = false;

    public YoStageLandscapeSelectTask(YoStage yoStage, String landscapeId) {
        myYoStage = yoStage;
        myLandscapeId = landscapeId;
        setName("YoStageLandscapeSelectTask, landscapeId=" + landscapeId);
    }

    @Override
    protected void doInit() {
        if (myLandscapeId == null) {
            Logger.log("YoStageLandscapeSelectTask.doInit(), landscapeId=null, skipped");
            return;
        }
        LandscapeLoadTask task = LandscapeLoadTaskFactory.build(myYoStage, myLandscapeId);
        myLandscapeLoadTask = task;
        task.onFinishCallback = onLoadFinish;
        add(task);
    }



    public String getLandscapeId() {
        return myLandscapeId;
    }

    private BaseTask.FinishListener onLoadFinish = new BaseTask.FinishListener() {

        @Override
        public void onFinish(TaskEvent event) {
            // A finish that arrives after the field was cleared is reported and ignored.
            if (myLandscapeLoadTask == null) {
                Crashlytics.logException(new IllegalStateException("myLandscapeLoadTask is null"));
                return;
            }
            // A cancelled load changes nothing on the stage.
            if (myLandscapeLoadTask.isCancelled()) {
                myLandscapeLoadTask = null;
                return;
            }

            myYoStage.landscapePreview = preview && myLandscapeLoadTask.isSuccess();

            // A failed load can leave this null, and selectLandscape then falls back to the stub
            // landscape.
            Landscape landscape = myLandscapeLoadTask.landscape;
            myYoStage.selectLandscape(landscape);
            myLandscapeLoadTask = null;
            // Runs the renderer thread's deferred tasks (the old landscape's disposal) after the swap.
            myYoStage.getRenderer().getThreadController().getDeferrer().flush();
        }
        
    };
}
