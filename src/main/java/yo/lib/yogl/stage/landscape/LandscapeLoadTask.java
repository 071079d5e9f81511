/*
 * Composite task that holds a landscape id, a public slot for the loaded Landscape and the stage
 * it works with. The stage reference is cleared once the task finishes.
 */
package yo.lib.yogl.stage.landscape;

import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

import yo.lib.yogl.stage.YoStage;

public class LandscapeLoadTask extends CompositeTask {
	public String landscapeId;
	public Landscape landscape;
	
	protected YoStage myYoStage;
	
	public LandscapeLoadTask(YoStage stage, String landscapeId) {
		myYoStage = stage;
		this.landscapeId = landscapeId;
	}
	
	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		
		myYoStage = null;
	}
}
